/*
 * Holds a profile's display customisation: alias, its first character, color, thumbnail string and
 * a color list, in package-visible fields that ProfileUIInformation reads and writes directly.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel.profile;

import android.text.TextUtils;

import java.util.ArrayList;

public class CustomizedProfileInformation {
    String alias_, firstLetter_, profileColor_, photoThumbnailBase64_;
    ArrayList<String> colorList_;

    public CustomizedProfileInformation(String alias, String profileColor, String photoThumbnailBase64, ArrayList<String> colorList_) {
        this.alias_ = alias;
        // TextUtils.isEmpty covers both null and "", giving an empty first letter rather than
        // failing in substring; otherwise one char is kept, so "Mia" gives "M".
        if (TextUtils.isEmpty(alias)) {
            this.firstLetter_ = "";
        } else {
            this.firstLetter_ = alias.substring(0, 1);
        }
        this.profileColor_ = profileColor;
        this.photoThumbnailBase64_ = photoThumbnailBase64;
        this.colorList_ = colorList_;
    }

    public CustomizedProfileInformation() {
        this.alias_ = "";
        this.firstLetter_ = "";
        this.profileColor_ = "";
        this.photoThumbnailBase64_ = "";
        this.colorList_ = new ArrayList<>();
    }
}
