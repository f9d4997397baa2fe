// Stand-in (stubs/): declares the framework's Bitmap as a parcelable so that IPrinterService can take it.
package android.graphics;

parcelable Bitmap;
