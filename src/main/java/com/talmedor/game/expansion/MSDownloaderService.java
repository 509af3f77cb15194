package com.talmedor.game.expansion;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;
import com.talmedor.game.RisingStarChef.R;

/**
 * Download service for the expansion files. The public key is read from
 * the string resources.
 */
public class MSDownloaderService extends DownloaderService {
    /**
     * Handed unchanged to the downloader library through getSALT.
     */
    private static final byte[] SALT = new byte[] { 1, 2, 3, 4, 5,
        6, 7, 8, 9, 10, 11, 12,
        13, 14, 15, 16, 17, 18, 19,
        20 };
	
	@Override
    public String getPublicKey() {
        return getString(R.string.base64_publisher_key);
    }

    @Override
	public byte[] getSALT() {
        return SALT;
    }

    @Override
	public String getAlarmReceiverClassName() {
        return MSAlarmReceiver.class.getName();
    }
}
