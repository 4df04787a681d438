package com.welviro.dmi;

/** Zasób aplikacji. */
public final class R {
	/** Zasób napisów aplikacji. */
	public static final class string {
		/** Tytuł aplikacji. */
		public static final int app_name = 0x7f0d001d;
		
		/** Konstruktor. */
		private string() {}
	}
	
	/** Konstruktor. */
	private R() {}
}
