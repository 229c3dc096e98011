package j.a.c;

import android.app.Application;

/** Stand-in for Flutter's application class (shortened name); it adds nothing here. */
public class a extends Application {}
