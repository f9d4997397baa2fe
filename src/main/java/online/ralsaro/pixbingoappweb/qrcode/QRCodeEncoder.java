package online.ralsaro.pixbingoappweb.qrcode;

import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.journeyapps.barcodescanner.BarcodeEncoder;

/**
 * Encodes plain text (type "TEXT_TYPE", no extra data in the bundle) as a black-on-white square
 * bitmap of the given barcode format and size.
 */
public class QRCodeEncoder {

    private final String contents;
    private final BarcodeFormat format;
    private final int dimension;

    public QRCodeEncoder(String contents, Bundle bundle, String type, String format, int dimension) {
        this.contents = contents;
        this.format = BarcodeFormat.valueOf(format);
        this.dimension = dimension;
    }

    public Bitmap encodeAsBitmap() throws WriterException {
        return new BarcodeEncoder().encodeBitmap(contents, format, dimension, dimension);
    }
}
