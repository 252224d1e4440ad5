/*
 * Carries a Group of Notice objects through a Parcel as an int count followed by each Notice
 * written with writeParcelable. A null list is sent as count 0 and read back as an empty Group, so
 * the sender's null becomes the receiver's empty list.
 */
package com.draronia.android.apps.ablightning.types;

import android.os.Parcel;
import android.os.Parcelable;

public class NoticeList implements AblightningType, Parcelable {

    private Group<Notice> mNotices;

    public NoticeList() {
    }

    /**
     * Reads the count written by writeToParcel, then that many Notices, using Notice's class
     * loader so its CREATOR can be found.
     */
    private NoticeList(Parcel in) {
        mNotices = new Group<Notice>();
        int numNotices = in.readInt();
        for (int i = 0; i < numNotices; i++) {
            Notice notice = (Notice) in.readParcelable(Notice.class.getClassLoader());
            mNotices.add(notice);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mNotices != null) {
            dest.writeInt(mNotices.size());
            for (int i = 0; i < mNotices.size(); i++) {
                dest.writeParcelable(mNotices.get(i), flags);
            }
        } else {
            dest.writeInt(0);
        }
    }

    public static final Parcelable.Creator<NoticeList> CREATOR = new Parcelable.Creator<NoticeList>() {
        @Override
        public NoticeList createFromParcel(Parcel in) {
            return new NoticeList(in);
        }

        @Override
        public NoticeList[] newArray(int size) {
            return new NoticeList[size];
        }
    };

    public Group<Notice> getNotices() {
        return mNotices;
    }

    public void setNotices(Group<Notice> notices) {
        this.mNotices = notices;
    }

}
