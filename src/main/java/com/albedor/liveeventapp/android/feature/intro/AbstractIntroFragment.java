package com.albedor.liveeventapp.android.feature.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.albedor.android.girders.core.ui.UiUtils;
import com.albedor.liveeventapp.android.R;
import com.albedor.liveeventapp.android.base.font.FontHandlingFragment;
import com.albedor.liveeventapp.android.feature.login.LoginUtils;
import com.google.common.util.concurrent.FutureCallback;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An intro page: its layout, and the button that moves on to the next page through the listener
 * the pager hands it.
 */
public abstract class AbstractIntroFragment extends FontHandlingFragment {

    private View.OnClickListener nextFragmentClickListener;

    protected abstract int getButtonIdForMovingToNextFragment();

    protected abstract int getFragmentLayoutId();

    @Override
    public View onCreateViewExceptionSafe(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(getFragmentLayoutId(), container, false);
        view.findViewById(getButtonIdForMovingToNextFragment()).setOnClickListener(nextFragmentClickListener);
        return view;
    }

    public void setNextFragmentClickListener(View.OnClickListener nextFragmentClickListener) {
        this.nextFragmentClickListener = nextFragmentClickListener;
    }

    protected View.OnClickListener getNextFragmentClickListener() {
        return nextFragmentClickListener;
    }

    /**
     * Sends the page's fields, each of which must be filled in, under the given names to the url.
     * Once the user is logged in the page moves on as its next button does; otherwise the
     * backend's message is shown.
     */
    protected void submitLoginForm(String url, int[] fieldIds, String[] fieldNames) {
        final View view = getView();
        Map<String, String> formFields = new LinkedHashMap<>();
        for (int i = 0; i < fieldIds.length; i++) {
            EditText field = (EditText) view.findViewById(fieldIds[i]);
            String value = field.getText().toString();
            if (value.trim().isEmpty()) {
                field.setError(getString(R.string.login_fieldRequired));
                field.requestFocus();
                return;
            }
            formFields.put(fieldNames[i], value);
        }
        UiUtils.hideKeyboard(view);
        final View progressBar = view.findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        LoginUtils.sendLoginForm(url, formFields, new FutureCallback<String>() {
            @Override
            public void onSuccess(String username) {
                progressBar.setVisibility(View.GONE);
                nextFragmentClickListener.onClick(view);
            }

            @Override
            public void onFailure(Throwable t) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(view.getContext(), t.getMessage(), Toast.LENGTH_LONG).show();
            }
        });
    }
}
