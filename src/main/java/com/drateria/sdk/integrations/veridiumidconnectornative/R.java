package com.drateria.sdk.integrations.veridiumidconnectornative;

public final class R {
	private R() { }
}
