package com.example.administrator.renvoro;

public final class BuildConfig {
}
