/*
 * Activity that only shows the activity_accepttrip_d layout; onCreate does nothing else.
 */
package com.solsarix.driver;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class AccepttripD extends AppCompatActivity {
Handler loginHandler;
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.activity_accepttrip_d);
        }
        }
