/*
 * Copies the watermark text and visibility from MagCoverApplication into the edit field and switch
 * when the screen is created. It writes both back only from the confirm button. The up button
 * finishes without setting a result, so the caller gets RESULT_CANCELED.
 */
package com.pelvara.android.instakropcircle.watermark;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import com.pelvara.android.instakropcircle.MagCoverApplication;
import com.pelvara.android.magcover.R;

/**
 * Sets the watermark text and whether it shows. Confirming stores both in the application and
 * finishes with RESULT_OK, so the editor redraws its mask; leaving any other way changes nothing.
 */
public class WaterMarkConfigActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final MagCoverApplication app = (MagCoverApplication) getApplication();
        final EditText textEdit = (EditText) findViewById(R.id.edittext_watermark);
        final Switch visibleSwitch = (Switch) findViewById(R.id.switch_watermark);
        // The fields start from the application's current values, so confirming without edits
        // stores them unchanged.
        textEdit.setText(app.getWaterMarkText());
        visibleSwitch.setChecked(app.isBwaterMarkVisible());

        findViewById(R.id.button_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is stored as typed, blanks included; any blank handling is left to
                // whoever draws it.
                app.setWaterMarkText(textEdit.getText().toString());
                app.setBwaterMarkVisible(visibleSwitch.isChecked());
                // The editor reacts only to RESULT_OK, so this call is what makes it redraw the
                // mask.
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // No setResult here, so the result stays RESULT_CANCELED and the application keeps its
            // old values.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
