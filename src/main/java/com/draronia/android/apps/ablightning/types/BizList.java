/*
 * Plain holder of a Group of Biz: mBizs is null until setBizs is called, and getBizs returns the
 * stored Group reference.
 */
package com.draronia.android.apps.ablightning.types;

/**
 * A list of businesses, such as the ones the user follows.
 */
public class BizList implements AblightningType {

    private Group<Biz> mBizs;

    public BizList() {

    }

    public Group<Biz> getBizs() {
        return mBizs;
    }

    public void setBizs(Group<Biz> bizs) {
        this.mBizs = bizs;
    }

}
