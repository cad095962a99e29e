/*
 * Lets the user pick Arabic or English: the radio group opens on the choice saved under
 * languagepref, and the done button writes the new choice back and closes the screen.
 */
package com.solsarix.driver;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.Toast;

public class LanguageAc extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);

        RadioGroup rg = (RadioGroup)findViewById(R.id.radiogroup);
        String savedLanguage = Utility.getStringSharedPreferences(getApplicationContext(), "languagepref");
        // Any saved value other than "ar" shows English as selected.
        if(savedLanguage.equals("ar"))
        {
            rg.check(R.id.radioAr);
        }
        else
        {
            rg.check(R.id.radioEng);
        }


        findViewById(R.id.done_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                done(v);
            }
        });


    }

    public void done(View v)
    {
        RadioGroup rg = (RadioGroup)findViewById(R.id.radiogroup);
        // If neither button is checked, nothing is written, but the relaunch notice is still shown
        // and the screen still closes.
        if(rg.getCheckedRadioButtonId() == R.id.radioAr)
        {
            Utility.setStringSharedPreference(getApplicationContext(), "languagepref", "ar");
        }
        else if(rg.getCheckedRadioButtonId() == R.id.radioEng)
        {
            Utility.setStringSharedPreference(getApplicationContext(), "languagepref", "en");
        }

        Toast.makeText(this,"You will need to relaunch to see changes!",Toast.LENGTH_SHORT).show();
        Log.d("er884", ":"+Utility.getStringSharedPreferences(getApplicationContext(), "languagepref"));
        finish();
    }
}
