/*
 * Holds one discovered device: its address, its name, a connection state, a result string and the
 * Already flag. The constructor starts every device as not connected, with an empty result and
 * Already false, and the setters change each field later.
 */
package com.jaldetor.blelibrary.BleUtils;

public class Wbir {


    private String adresse;
    private String name;
    private Boolean stateConnect = false;
    private String result = "";
    private Boolean Already = false;


    public Wbir(String _adresse, String _name) {
        this.adresse = _adresse;
        this.name = _name;
        this.stateConnect = false;
        this.result = "";
        this.Already = false;
    }

    public Boolean getAlready() {
        return Already;
    }

    public void setAlready(Boolean already) {
        Already = already;
    }

    public String getAdresse() {
        return adresse;
    }

    public void setAdresse(String adresse) {
        this.adresse = adresse;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Boolean getStateConnect() {
        return stateConnect;
    }

    public void setStateConnect(Boolean stateConnect) {
        this.stateConnect = stateConnect;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }
}
