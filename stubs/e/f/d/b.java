package e.f.d;

import androidx.core.content.FileProvider;

/** Shortened name of androidx.core's FileProvider: the real one does the work. */
public class b extends FileProvider {}
