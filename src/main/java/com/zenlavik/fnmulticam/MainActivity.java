package com.zenlavik.fnmulticam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class MainActivity extends Activity {

    public static MainActivity instance;
    public static Activity current;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        current = this;
        FrameLayout container = new FrameLayout(this);
        container.setId(ResourceIds.fl_main);
        setContentView(container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        current = this;
    }
}
