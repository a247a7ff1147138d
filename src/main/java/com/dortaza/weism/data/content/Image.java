package com.dortaza.weism.data.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An image by its full url and the url of its thumbnail (the same for local files). Two images
 * are equal when their urls are, so a parcelled copy still matches the original.
 */
public class Image implements Parcelable {
    public String url;
    public String thumbnail;

    public Image(String url, String thumbnail) {
        this.url = url;
        this.thumbnail = thumbnail;
    }

    protected Image(Parcel in) {
        url = in.readString();
        thumbnail = in.readString();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Image)) {
            return false;
        }
        String other = ((Image) o).url;
        return url == null ? other == null : url.equals(other);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(thumbnail);
    }

    public static final Creator<Image> CREATOR = new Creator<Image>() {
        @Override
        public Image createFromParcel(Parcel in) {
            return new Image(in);
        }

        @Override
        public Image[] newArray(int size) {
            return new Image[size];
        }
    };
}
