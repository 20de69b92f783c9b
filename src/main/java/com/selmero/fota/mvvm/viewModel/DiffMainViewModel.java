/*
 * Builds the title bar content: a logo drawable and a title string carrying the device model.
 */
package com.selmero.fota.mvvm.viewModel;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemProperties;
import android.util.Pair;

import com.selmero.fota.utils.DeviceUtils;
import com.rp.fota.R;

import java.io.File;

public class DiffMainViewModel {

    /**
     * A logo file on the vendor partition takes priority; without it, DeviceUtils.isTargetModel()
     * picks one of two bundled mipmaps.
     */
    Pair<Drawable, String> createOtaTitleRes(Application application) {
        String imgName = "img_rp_fota_logo.png";
        Drawable logoDrawable;
        Bitmap bitmap;
        File file = new File("/vendor/etc/res/FOTA/" + imgName);
        if (file.exists()) {
            //优先使用vendor分区中的logo图片
            bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
            logoDrawable = new BitmapDrawable(application.getResources(), bitmap);
        } else {
            int id = DeviceUtils.isTargetModel() ? R.mipmap.ota_logo_rp_mini : R.mipmap.logo;
            logoDrawable = application.getResources().getDrawable(id);
        }
        // The ro.product.model system property fills the title's format argument.
        String title = application.getResources().getString(R.string.tv_product_title_rp_ota, SystemProperties.get("ro.product.model"));
        return android.util.Pair.create(logoDrawable, title);
    }
}
