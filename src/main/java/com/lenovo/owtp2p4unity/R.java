package com.lenovo.owtp2p4unity;

public final class R {
    private R() {
    }
}
