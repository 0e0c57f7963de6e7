/*
 * Carries a paid order's fields between screens through Android's Parcel mechanism. Setters fill
 * an instance, writeToParcel flattens it, and CREATOR rebuilds it through the protected Parcel
 * constructor. A Parcel stores values without names, so the constructor must read the fields in
 * exactly the order writeToParcel writes them. Adding, removing or reordering a field means
 * changing both places together.
 */
package com.lorvifen.homework.utils;

import android.os.Parcel;
import android.os.Parcelable;

/** A paid order as handed to the screen after payment. */
public class Indent implements Parcelable {
    private String tradeNo;
    private int totalFee;
    private int createTime;
    private String payChannel;
    private String transactionId;
    private int bankPay;
    private int userCoins;
    private int courseCount;
    private String consumeId;
    private int studentId;
    private int supplierId;

    public Indent() {
    }

    /**
     * Each read must match the type and position of its write below. Reading one value out of turn
     * shifts every later field to the wrong value.
     */
    protected Indent(Parcel in) {
        tradeNo = in.readString();
        totalFee = in.readInt();
        createTime = in.readInt();
        payChannel = in.readString();
        transactionId = in.readString();
        bankPay = in.readInt();
        userCoins = in.readInt();
        courseCount = in.readInt();
        consumeId = in.readString();
        studentId = in.readInt();
        supplierId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the layout the Parcel constructor reads back. The string fields may be
        // null, and writeString stores a null so that readString returns it as null.
        dest.writeString(tradeNo);
        dest.writeInt(totalFee);
        dest.writeInt(createTime);
        dest.writeString(payChannel);
        dest.writeString(transactionId);
        dest.writeInt(bankPay);
        dest.writeInt(userCoins);
        dest.writeInt(courseCount);
        dest.writeString(consumeId);
        dest.writeInt(studentId);
        dest.writeInt(supplierId);
    }

    @Override
    public int describeContents() {
        // 0 means the parcelled contents hold no file descriptors.
        return 0;
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild Indent objects from a
     * Parcel, for example when one is read out of an Intent's extras.
     */
    public static final Creator<Indent> CREATOR = new Creator<Indent>() {
        @Override
        public Indent createFromParcel(Parcel in) {
            return new Indent(in);
        }

        @Override
        public Indent[] newArray(int size) {
            return new Indent[size];
        }
    };

    public void setTradeNo(String tradeNo) {
        this.tradeNo = tradeNo;
    }

    public void setTotalFee(int totalFee) {
        this.totalFee = totalFee;
    }

    public void setCreateTime(int createTime) {
        this.createTime = createTime;
    }

    public void setPayChannel(String payChannel) {
        this.payChannel = payChannel;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public void setBankPay(int bankPay) {
        this.bankPay = bankPay;
    }

    public void setUserCoins(int userCoins) {
        this.userCoins = userCoins;
    }

    public void setCourseCount(int courseCount) {
        this.courseCount = courseCount;
    }

    public void setConsumeId(String consumeId) {
        this.consumeId = consumeId;
    }

    public void setStudentId(int studentId) {
        this.studentId = studentId;
    }

    public void setSupplierId(int supplierId) {
        this.supplierId = supplierId;
    }
}
