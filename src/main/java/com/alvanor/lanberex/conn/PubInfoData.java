/*
 * Holds shared int constants only: constraint levels and transfer priorities on a 100/500/1000
 * scale, plus four transfer operation codes numbered 1 to 4.
 */
package com.alvanor.lanberex.conn;

import androidx.annotation.Keep;

@Keep
public class PubInfoData {
    public static final String Tag = "PubInfoData";
    public static final int Constraint_Anytime = 100;
    public static final int Constraint_UserInitiated = 500;
    public static final int Constraint_Never = 1000;
    public static final int TransferPriority_NiceToHave = 100;
    public static final int TransferPriority_UserInitiated = 500;

    public static final int Transfer_TAKE = 1;
    public static final int Transfer_UNTAKE = 2;
    public static final int Transfer_BORROW = 3;
    public static final int Transfer_UNBORROW = 4;

}
