/*
 * Holds one app entry (icon resource, label, description, download address and package name) and
 * makes it Parcelable so entries can travel in Intents or Bundles. writeToParcel flattens the
 * fields in a fixed order, and CREATOR reads them back in that same order. addDefaultItem appends
 * the built-in entry that getkx builds.
 */
package com.rd.kx.modal;

import android.os.Parcel;
import android.os.Parcelable;

import com.rd.kx.R;

import java.util.ArrayList;
import java.util.List;

/**
 * app 参考数据类
 */
public class AppItem implements Parcelable {

  private int iconRes;
  private String label;
  private String description;
  private String url;
  private String packageName;

  public final int getIconRes() {
    return iconRes;
  }

  public final void setIconRes(int iconRes) {
    this.iconRes = iconRes;
  }

  public final String getLabel() {
    return label;
  }

  public final void setLabel(String label) {
    this.label = label;
  }

  public final String getDescription() {
    return description;
  }

  public final void setDescription(String description) {
    this.description = description;
  }

  public final String getUrl() {
    return url;
  }

  public final void setUrl(String url) {
    this.url = url;
  }

  public final String getPackageName() {
    return packageName;
  }

  public final void setPackageName(String packageName) {
    this.packageName = packageName;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Write order is the wire format: createFromParcel reads the int, then label, description, url
    // and packageName, so adding or reordering a field must change both sides together.
    dest.writeInt(iconRes);
    dest.writeString(label);
    dest.writeString(description);
    dest.writeString(url);
    dest.writeString(packageName);
  }

  /**
   * Android requires exactly this field name; it rebuilds an item through the setters, and a
   * string written as null is read back as null.
   */
  public static final Creator<AppItem> CREATOR = new Creator<AppItem>() {
    @Override
    public AppItem createFromParcel(Parcel source) {
      AppItem item = new AppItem();
      item.setIconRes(source.readInt());
      item.setLabel(source.readString());
      item.setDescription(source.readString());
      item.setUrl(source.readString());
      item.setPackageName(source.readString());
      return item;
    }

    @Override
    public AppItem[] newArray(int size) {
      return new AppItem[size];
    }
  };

  public static void addDefaultItem(List<AppItem> list) {
    list = list == null ? new ArrayList<AppItem>() : list;
    // Nothing checks for duplicates, so calling this twice on one list adds the entry twice.
    list.add(getkx());
  }

  /**
   * The built-in entry: the companion video app, launched when installed, else downloaded.
   */
  public static AppItem getkx() {
    // Each call returns a new instance, so callers may change it without affecting entries held
    // elsewhere.
    AppItem item = new AppItem();
    item.setIconRes(R.drawable.apps_icon_kxvideo);
    item.setDescription("图片变视频，最好的分享工具，人人可作生活微电影导演。");
    item.setLabel("快秀");
    item.setPackageName("com.landerix.kx");
    item.setUrl("http://downloads.example/video-app.apk");
    return item;
  }
}
