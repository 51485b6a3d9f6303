package jaldetor.jaldetor.com.amanshs3lib.Utils.login;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import jaldetor.jaldetor.com.amanshs3lib.R;

/**
 * The PIN keypad of the login screen. Each digit key adds its digit to the typed PIN, which is
 * shown masked; the validate and cancel keys are found through $(id) by the screen.
 */
public class keyboardView extends LinearLayout implements View.OnClickListener {

    private static final int[] DIGIT_KEYS = {R.id.t9_key_0, R.id.t9_key_1, R.id.t9_key_2,
            R.id.t9_key_3, R.id.t9_key_4, R.id.t9_key_5, R.id.t9_key_6, R.id.t9_key_7,
            R.id.t9_key_8, R.id.t9_key_9};

    private final StringBuilder input = new StringBuilder();
    private final TextView inputView;

    public keyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        inflate(context, R.layout.keyboard_view, this);
        inputView = $(R.id.t9_input);
        for (int id : DIGIT_KEYS) {
            $(id).setOnClickListener(this);
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends View> T $(int id) {
        return (T) findViewById(id);
    }

    /**
     * Returns the typed PIN and empties the keypad, so that a PIN refused by the server is typed
     * again from the start.
     */
    public String getInputText() {
        String pin = input.toString();
        input.setLength(0);
        inputView.setText("");
        return pin;
    }

    @Override
    public void onClick(View key) {
        input.append(((TextView) key).getText());
        char[] mask = new char[input.length()];
        java.util.Arrays.fill(mask, '\u2022');
        inputView.setText(new String(mask));
    }
}
