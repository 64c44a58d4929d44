package com.belvinor.preferences;

public final class R {
    private R() {}
}
