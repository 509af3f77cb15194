/*
 * Shows a fullscreen centered spinner while it hosts a Google Play purchase for the shared
 * MSIAPGooglePlay instance. On resume it first matches the game activity's orientation, then reads
 * product id, type and payload from the intent extras and starts the flow through the instance's
 * IabHelper. Results come back through onActivityResult to that helper, and onDestroy ends the
 * purchase and detaches this activity from the instance.
 */
package com.talmedor.game.MSInterface.IAP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;

import org.cocos2dx.lib.Cocos2dxActivity;

public class IAP_GP_PurchaseActivity extends Activity {
	
	private void launchPurchase()
	{
		MSIAPGooglePlay iapInstance = MSIAPGooglePlay.getCurInstance();
		if(iapInstance == null) {
			finish();
			return;
		}
		
		// Registers this activity with the instance before the flow starts; onDestroy sets it back
		// to null.
		iapInstance.setPurchaseActivty(this);
		
		Bundle intentBundle = getIntent().getExtras();
		String productID = intentBundle.getString("product_id");
		String productType = intentBundle.getString("product_type");
		String additionalPayload = intentBundle.getString("purchase_payload");
		// A missing extra is reported to the listener as result code 4 with a null purchase, then
		// the activity closes.
		if(productID == null || productType == null || additionalPayload == null) {
			iapInstance.getPurchaseFinishedListener().onIabPurchaseFinished(new IabResult(4, ""), null);
			finish();
			return;
		}
		
		// Request code 10001 is what handleActivityResult later matches in onActivityResult.
		iapInstance.getIabHelper().launchPurchaseFlow(this, productID, productType,
				10001, iapInstance.getPurchaseFinishedListener(), additionalPayload);
		
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
             Intent data) {
		MSIAPGooglePlay iapInstance = MSIAPGooglePlay.getCurInstance();
		if(iapInstance == null) {			
			return;
		}
		IabHelper iabHelper = iapInstance.getIabHelper();
		if (iabHelper == null) {			
			return;
		}
		// Results the helper does not consume fall through to default handling; with no instance
		// or helper, the result is dropped.
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
		}
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar  
      this.requestWindowFeature(Window.FEATURE_NO_TITLE);  
      // Remove notification bar  
      this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
      					WindowManager.LayoutParams.FLAG_FULLSCREEN);    
        
        
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        
        RelativeLayout relLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams paramsLP = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsLP.addRule(RelativeLayout.CENTER_IN_PARENT);
 
        relLayout.addView(progressBar,paramsLP);
        setContentView(relLayout);
    }
    
    
    @Override
	public void onDestroy() {
		MSIAPGooglePlay iapInstance = MSIAPGooglePlay.getCurInstance();
		if(iapInstance == null) {			
			super.onDestroy();
			return;
		}		
		
		// Ends the purchase on the instance before clearing its activity reference.
		iapInstance.endPurchase();
		iapInstance.setPurchaseActivty(null);
		super.onDestroy();
	}
    
	@Override
	protected void onResume() {
		super.onResume();		
		
		
		// With no game context, the orientation check is skipped and the purchase launches at
		// once.
		Activity gameActivity = (Activity)Cocos2dxActivity.getContext();
		if(gameActivity!=null)
		{
			int orientation =  gameActivity.getRequestedOrientation();
    		int requestedOrientation = getRequestedOrientation();
			Log.i("Purchase Activity","onResume, orientation = "+orientation + "    requested orientation = "+getRequestedOrientation());
			// A negative requested value, such as unspecified (-1), skips the matching.
			if(requestedOrientation >= 0 && requestedOrientation != orientation)
			{				
				// match the game's orientation first; the purchase starts on the next resume
				setRequestedOrientation(orientation);
				return;
			}

    	}
		Log.i("Purchase Activity", "onResume, launchPurchase ");
		launchPurchase();
		
	}
	
    
}
