package com.alvanor.lanberex.conn.apios;

import androidx.annotation.Keep;

@Keep
public class DataType {

}
