package com.alvavia.ssoandroidconsumer;

public final class R {

  public static final class string {
    public static final int app_name = 0x7f09002b;
  }

  public static final class raw {
    public static final int purifi_keystore = 0x7f080006;
  }


}
