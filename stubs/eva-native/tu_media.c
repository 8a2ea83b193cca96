/*
 * Stand-in for the native library "tu_media" that org.lasque.tusdk.utils.TuSdkEva.register()
 * loads after "tusdk-eva" (the maker's media library can't be had). No Java class declares a
 * native method of it, so it only has to load: it holds no function the eva classes call.
 */
int tu_media_stand_in = 1;
