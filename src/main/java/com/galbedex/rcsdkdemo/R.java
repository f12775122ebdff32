package com.galbedex.rcsdkdemo;

public final class R {

    private R() {
    }
}
