package com.bralevo.unified.header;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevo.unified.R;
import com.bralevo.unified.commons.localization.I18N;

/**
 * The top row of a lobby screen: back or menu button, title, search, login and deposit buttons.
 * Which of them show is a set of mode flags.
 */
public class HeaderView extends LinearLayout {
    /**
     * Single-bit flags, combined with | and tested with hasMode.
     */
    public static final int MODE_TITLE = 1;
    public static final int MODE_BACK = 2;
    public static final int MODE_MENU = 4;
    public static final int MODE_LOGIN = 8;
    public static final int MODE_SEARCH = 16;
    public static final int MODE_DEPOSIT = 32;

    private final Button backButton;
    private final Button menuButton;
    private final TextView titleView;
    private final Button searchButton;
    private final Button loginButton;
    private final Button depositButton;
    private int modes;
    private boolean loggedIn;

    public HeaderView(Context context) {
        this(context, null);
    }

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Children are added in this order, which fixes their left-to-right order in the row.
        backButton = addButton(R.id.header_back_button, "LOBBY_BUTTON_BACK");
        menuButton = addButton(R.id.header_menu_button, "LOBBY_BUTTON_MENU");
        titleView = new TextView(context);
        titleView.setId(R.id.header_title);
        // Zero width with weight 1 lets the title take whatever space the buttons leave.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        searchButton = addButton(R.id.header_search_button, "LOBBY_BUTTON_SEARCH");
        loginButton = addButton(R.id.header_login_button, "LOBBY_BUTTON_LOGIN");
        depositButton = addButton(R.id.header_deposit_button, "LOBBY_BUTTON_DEPOSIT");
        // Every child starts hidden until modes are set.
        setModes(0);
    }

    private Button addButton(int id, String textKey) {
        Button button = new Button(getContext());
        button.setId(id);
        button.setText(I18N.get(textKey));
        addView(button);
        return button;
    }

    public void setModes(int modes) {
        this.modes = modes;
        update();
    }

    public int getModes() {
        return modes;
    }

    public void addMode(int mode) {
        setModes(modes | mode);
    }

    public void removeMode(int mode) {
        setModes(modes & ~mode);
    }

    public boolean hasMode(int mode) {
        // True only when every bit of mode is set, so a combined mask needs all of its bits. A
        // mode of 0 is always true.
        return (modes & mode) == mode;
    }

    /** The login button shows while logged out, the deposit button while logged in. */
    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
        update();
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public String getTitle() {
        return titleView.getText().toString();
    }

    public void setOnBackClickListener(OnClickListener listener) {
        backButton.setOnClickListener(listener);
    }

    public void setOnMenuClickListener(OnClickListener listener) {
        menuButton.setOnClickListener(listener);
    }

    public void setOnSearchClickListener(OnClickListener listener) {
        searchButton.setOnClickListener(listener);
    }

    public void setOnLoginClickListener(OnClickListener listener) {
        loginButton.setOnClickListener(listener);
    }

    public void setOnDepositClickListener(OnClickListener listener) {
        depositButton.setOnClickListener(listener);
    }

    private void update() {
        show(backButton, hasMode(MODE_BACK));
        show(menuButton, hasMode(MODE_MENU));
        show(titleView, hasMode(MODE_TITLE));
        show(searchButton, hasMode(MODE_SEARCH));
        // Login and deposit also depend on loggedIn, so at most one of the two ever shows.
        show(loginButton, hasMode(MODE_LOGIN) && !loggedIn);
        show(depositButton, hasMode(MODE_DEPOSIT) && loggedIn);
    }

    private static void show(View view, boolean visible) {
        view.setVisibility(visible ? VISIBLE : GONE);
    }
}
