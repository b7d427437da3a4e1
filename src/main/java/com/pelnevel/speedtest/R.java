package com.pelnevel.speedtest;

public final class R {
	private R() {
	}
}
