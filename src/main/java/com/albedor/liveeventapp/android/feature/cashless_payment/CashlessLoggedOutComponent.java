package com.albedor.liveeventapp.android.feature.cashless_payment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;

import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.LeaApp;
import com.albedor.liveeventapp.android.base.navigation.MenuItemDataModel;
import com.albedor.liveeventapp.android.base.navigation.NavigationDrawerActivity;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;

import java.util.List;

/**
 * Shown in place of the cards while no user is logged in: asks the user to log in and opens the
 * login screen. After the login the drawer selects the current item again, which then shows the
 * cards.
 */
public class CashlessLoggedOutComponent implements CashlessUIComponent {

    private Activity context;

    public CashlessLoggedOutComponent(Activity context) {
        this.context = context;
    }

    @Override
    public View getView() {
        View view = LayoutInflater.from(context).inflate(R.layout.cashless_logged_out, null);
        view.findViewById(R.id.logged_out_login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = getSelectedItemPosition();
                LoginUtils.performRequiredLogin(context, position, position);
            }
        });
        return view;
    }

    /**
     * The drawer position of the item shown now, or 0 outside the drawer.
     */
    private int getSelectedItemPosition() {
        if (context instanceof NavigationDrawerActivity) {
            String selectedItemName = ((NavigationDrawerActivity) context).getSelectedItemName();
            List<MenuItemDataModel> items = LeaApp.getInstance().getMenuItems();
            for (int i = 0; i < items.size(); i++) {
                if (selectedItemName.equals(items.get(i).getName())) {
                    return i;
                }
            }
        }
        return 0;
    }
}
