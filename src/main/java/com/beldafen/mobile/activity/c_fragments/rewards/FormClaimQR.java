/*
 * Shows a reward stub as a scannable QR code. onCreate reads the stub from the launching intent.
 * initComponents encodes four of the stub's fields into a 512 by 512 QR bit matrix, paints the
 * matrix into a bitmap for the image view, and wires the close button to finish the activity.
 */
package com.beldafen.mobile.activity.c_fragments.rewards;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.beldafen.mobile.R;
import com.beldafen.mobile.model.RewardStub;
import com.beldafen.mobile.utils.Tools;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

public class FormClaimQR extends AppCompatActivity {

    private RewardStub item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_claim);

        item = getIntent().getParcelableExtra("item");

        Tools.setSystemBarColor(this, R.color.grey_20);
        initComponents();
    }

    private void initComponents() {

        QRCodeWriter writer = new QRCodeWriter();
        try {
            // Each field sits on its own line as LABEL:value. If the stub is absent from the
            // intent, this access throws inside the try, and the image stays empty.
            String str = "SEC:" + item.sec + "\n" + "USER_ID:" + item.user_id + "\n" +
                    "REWARDS_CODE:" + item.rewards_code + "\n" + "REWARDS_ID:" + item.rewards_id;
            BitMatrix bitMatrix = writer.encode(str, BarcodeFormat.QR_CODE, 512, 512);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, which is enough because every pixel below is set to
            // opaque black or white.
            Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bmp.setPixel(x, y, bitMatrix.get(x, y) ? Color.BLACK : Color.WHITE);
                }
            }
            ((ImageView) findViewById(R.id.qr)).setImageBitmap(bmp);

        } catch (Exception e) {
            // An encoding failure is only logged, and the close button is still wired after this.
            e.printStackTrace();
        }

        ((Button) findViewById(R.id.qr_btn_close)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }

}
