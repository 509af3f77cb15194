package com.talmedor.game.RisingStarChef;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Bundle;
import android.view.View;

import com.talmedor.game.MSInterface.MSAnalyticsUmeng;
import com.talmedor.game.MSInterface.MSSNSControllerFacebook;
import com.talmedor.game.MSInterface.ParseInitiliazer;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: sets Parse, Facebook and analytics going and forwards the lifecycle and
 * activity results to them.
 */
public class RSCActivity extends Cocos2dxActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ParseInitiliazer.initParse(this);
        MSSNSControllerFacebook.init(this);
        MSAnalyticsUmeng.initAnalytics(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MSAnalyticsUmeng.onResume(this);
        MSSNSControllerFacebook.getInstance().becomeActive();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MSAnalyticsUmeng.onPause(this);
        MSSNSControllerFacebook.getInstance().deactivate();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        MSSNSControllerFacebook.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    /**
     * What the activity shows: its content view drawn into a bitmap of the view's size, or null
     * while the view has no size.
     */
    public static Bitmap getScreenShot() {
        View content = ((Activity) getContext()).findViewById(android.R.id.content);
        if (content.getWidth() <= 0 || content.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(content.getWidth(), content.getHeight(), Bitmap.Config.ARGB_8888);
        content.draw(new Canvas(bitmap));
        return bitmap;
    }
}
