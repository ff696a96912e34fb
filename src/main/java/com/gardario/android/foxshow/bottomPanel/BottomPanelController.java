/*
 * Wires the recorder screen's bottom toolbar. It looks up the buttons under the anchor view,
 * routes every click through one onClick switch, and drives a collapsible scroll menu and a
 * settings popup. Two five-second CountDownTimers hide the menu and dismiss the popup, and touches
 * on each are passed to a PressHoldTouchListener holding the matching timer. Most actions forward
 * to the hosting RecorderActivity. Because bindViews already calls recorderActivity during
 * construction, the constructor needs a RecorderActivity as its context.
 */
package com.gardario.android.foxshow.bottomPanel;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.gardario.android.foxshow.RecorderActivity;
import com.gardario.android.foxshow.TvuUtils;
import com.gardario.android.foxshow.camera.CameraFacade;
import com.gardario.android.foxshow.osmo.DjiStatusManager;
import com.gardario.android.foxshow.settings.TVUUploadActivity;
import com.gardario.android.foxshow.util.AnalyticsTracker;
import com.gardario.android.foxshow.util.FeatureNotice;
import com.gardario.android.foxshow.util.FramePreProcessor;
import com.gardario.android.foxshow.vision.FrameProcessor;
import com.gardario.android.tvutalkshow.R;

public class BottomPanelController implements View.OnClickListener
{

  Context context;

  /**
   * Null until the first settings click, then built once and reused.
   */
  private PopupWindow settingPopup;

  private AppCompatImageView endVoipButton;
  private AppCompatImageView exposureButton;
  private AppCompatImageView externalCameraButton;
  private AppCompatImageView flashlightButton;
  private AppCompatImageView settingButton;
  private AppCompatImageView uploadButton;
  private AppCompatImageView vfbButton;
  private AppCompatImageView objectTrackButton;
  private AppCompatImageView textPanButton;
  private AppCompatImageView takePictureButton;

  private AppCompatImageView bottomMenuButton;

  private HorizontalScrollView menuScroll;
  private View rightLine;
  private BottomSettingPanel settingPopupHelper;

  /**
   * Fires once, five seconds after each start, to dismiss the settings popup; the one-second ticks
   * do nothing.
   */
  private CountDownTimer settingTimer = new CountDownTimer(5000, 1000)
  {
    public void onTick(long millisUntilFinished)
    {
    }

    public void onFinish()
    {
      dismissSettingPopup();
    }
  };

  /**
   * Collapses the scroll menu five seconds after it was last started; onClick and resetHideTimer
   * restart the countdown.
   */
  private CountDownTimer hideTimer = new CountDownTimer(5000, 1000)
  {
    public void onTick(long millisUntilFinished)
    {
    }

    public void onFinish()
    {
      setMenuVisible(false);
    }
  };

  private View anchorView;
  private View settingView;
  private RecorderActivity recorderActivity;

  /**
   * bottomSettingView becomes the popup's content and is also handed to BottomSettingPanel.
   */
  public BottomPanelController(Context context, View anchorView, View bottomSettingView)
  {
    if (context instanceof RecorderActivity)
    {
      this.recorderActivity = (RecorderActivity) context;
    }
    this.context = context;

    this.anchorView = anchorView;
    this.settingView = bottomSettingView;
    bindViews(anchorView);

    settingPopupHelper = new BottomSettingPanel(context, settingView);
  }

  @SuppressLint("ClickableViewAccessibility")
  private void bindViews(View anchorView)
  {
    textPanButton = anchorView.findViewById(R.id.text_pan);
    textPanButton.setOnClickListener(this);
    endVoipButton = anchorView.findViewById(R.id.end_voip_imgview);
    endVoipButton.setOnClickListener(this);
    exposureButton = anchorView.findViewById(R.id.exposurePanel);
    objectTrackButton = anchorView.findViewById(R.id.object_track_mode_on);
    objectTrackButton.setOnClickListener(this);
    externalCameraButton = anchorView.findViewById(R.id.externalCamera_imgview);
    externalCameraButton.setOnClickListener(this);
    uploadButton = anchorView.findViewById(R.id.imgUpload);
    uploadButton.setOnClickListener(this);
    settingButton = anchorView.findViewById(R.id.imgSetting);
    settingButton.setOnClickListener(this);
    vfbButton = anchorView.findViewById(R.id.text_vfb);
    vfbButton.setOnClickListener(this);
    takePictureButton = anchorView.findViewById(R.id.take_picture_imgview);
    takePictureButton.setOnClickListener(this);
    flashlightButton = anchorView.findViewById(R.id.flashlight_imgview);
    flashlightButton.setOnClickListener(this);

    externalCameraButton = anchorView.findViewById(R.id.externalCamera_imgview);
    externalCameraButton.setOnClickListener(this);
    // When the local-parse dialog closes, the external source button goes back to its normal icon,
    // undoing the highlight set in onExternalSourceClick.
    recorderActivity.getLocalParseDialog().setOnDismissListener(dialog -> {
      externalCameraButton.setImageResource(R.drawable.ic_bottom_control_external_source_bg_normal);
      externalCameraButton.setEnabled(externalCameraButton.isEnabled());
    });

    bottomMenuButton = anchorView.findViewById(R.id.bottom_menu_control);
    bottomMenuButton.setOnClickListener(this);

    ConstraintLayout settingsPanel = anchorView.findViewById(R.id.setting_panel);

    rightLine = anchorView.findViewById(R.id.rightLine);
    menuScroll = anchorView.findViewById(R.id.horizontalScrollMenu);
    menuScroll.setOnTouchListener(new PressHoldTouchListener(hideTimer));
  }

  /**
   * Showing the menu scrolls it back to the start and arms the hide timer. Hiding it cancels the
   * timer so that no pending finish remains.
   */
  private void setMenuVisible(boolean visible)
  {
    if (visible)
    {
      menuScroll.scrollTo(0, 0);
      menuScroll.setVisibility(View.VISIBLE);
      bottomMenuButton.setImageResource(R.drawable.ic_bottom_control_hide);
      rightLine.setVisibility(View.VISIBLE);
      startHideTimer();
    }
    else
    {
      menuScroll.setVisibility(View.GONE);
      rightLine.setVisibility(View.GONE);
      bottomMenuButton.setImageResource(R.drawable.ic_bottom_control_show);
      cancelHideTimer();
    }
  }

  private void cancelHideTimer()
  {
    hideTimer.cancel();
  }

  private void dismissSettingPopup()
  {
    if (settingPopup != null)
    {
      settingPopup.dismiss();
    }
  }

  private void onExternalSourceClick()
  {
    // When a connected product reports this model name, object tracking is stopped before the
    // external source opens.
    boolean isOsmoMobile2 = DjiStatusManager.getInstance().isProductReady() && "OSMO MOBILE 2".equals(DjiStatusManager.getInstance().getProductModelName());
    if (isOsmoMobile2)
    {
      recorderActivity.stopObjectTracking();
    }

    // A 3840x2160 recording blocks the external source: a message is shown, and the dialog and the
    // icon are left untouched.
    if (recorderActivity.getVideoHeight() == 2160 && recorderActivity.getVideoWidth() == 3840)
    {
      recorderActivity.getMessageView().showMessage(context.getString(R.string.local_file_parse_str_4k_resolution));
      return;
    }

    externalCameraButton.setImageResource(R.drawable.ic_bottom_control_external_source_bg);

    recorderActivity.getLocalParseDialog().show();
  }

  private void showSettingPopup()
  {
    // The popup is configured once; later calls only recompute its position and show it again.
    if (settingPopup == null)
    {
      settingPopup = new PopupWindow();
      settingPopup.setContentView(settingView);

      // Immersive flags on the content view keep the system bars hidden while the popup is up.
      settingPopup.getContentView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
      settingPopup.setWidth((int) context.getResources().getDimension(R.dimen.bottom_setting_width));
      settingPopup.setHeight((int) context.getResources().getDimension(R.dimen.bottom_setting_height));
      // Because the popup is outside-touchable and focusable, a touch outside it or the back key
      // can dismiss it, which runs the dismiss listener below.
      settingPopup.setOutsideTouchable(true);
      settingPopup.setFocusable(true);
      settingPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      settingPopupHelper.setPopupWindow(settingPopup);
      // However the popup is dismissed, this restores the normal setting icon and stops the
      // auto-dismiss timer.
      settingPopup.setOnDismissListener(() -> {
        settingButton.setImageResource(R.drawable.ic_bottom_control_setting_bg_normal);
        settingTimer.cancel();
      });
      settingPopup.setTouchInterceptor(new PressHoldTouchListener(settingTimer));
    }

    int[] location = new int[2];
    anchorView.getLocationOnScreen(location);
    int xOffset = location[0] + (int) context.getResources().getDimension(R.dimen.bottom_setting_x_off);
    // Sets the popup's bottom edge bottom_setting_y_off above the anchor's top. For example, an
    // anchor at y=900 with an offset of 20 and a popup height of 300 gives y=580.
    int yOffset = location[1] - (int) context.getResources().getDimension(R.dimen.bottom_setting_y_off) - settingPopup.getHeight();
    settingPopup.showAtLocation(recorderActivity.getContentFrame(),
        Gravity.START | Gravity.TOP, xOffset, yOffset);
    // The timer restarts on every show, so the popup closes five seconds later unless it is
    // dismissed first.
    settingTimer.start();
  }

  private void startHideTimer()
  {
    hideTimer.start();
  }

  /**
   * Flips the shared TvuUtils.objectTrackingOn flag and starts or stops the vision engine to
   * match. It then shows the matching message and button icon.
   */
  public void toggleObjectTracking()
  {
    FrameProcessor visionEngine = recorderActivity.getVisionEngine();
    int activeIcon;

    if (TvuUtils.objectTrackingOn)
    {
      TvuUtils.objectTrackingOn = false;
      visionEngine.stop();
      recorderActivity.getMessageView().showMessage(R.string.close_object_tracking);
      activeIcon = R.drawable.ic_bottom_control_object_tracking_bg_normal;
    }
    else
    {
      TvuUtils.objectTrackingOn = true;
      visionEngine.start();
      recorderActivity.getMessageView().showMessage(R.string.open_object_tracking);
      activeIcon = R.drawable.ic_bottom_control_object_tracking_bg;
    }
    objectTrackButton.setImageResource(activeIcon);
  }

  public void setFlashlightEnabled(boolean isEnabled)
  {
    // The button is enabled only when the caller allows it, the camera is open, and the activity's
    // menu mode is 0.
    flashlightButton.setEnabled(isEnabled && CameraFacade.getInstance().isOpened() && recorderActivity.getMenuMode() == 0);
  }

  public AppCompatImageView getEndVoipButton()
  {
    return endVoipButton;
  }

  public void setExternalCameraEnabled(boolean enabled)
  {
    // This can be reached before the button is bound, so a null button is ignored.
    if (externalCameraButton == null)
    {
      return;
    }
    externalCameraButton.setEnabled(enabled);
  }

  // The camera menu turns the source switches off while a camera switch runs.
  public void setSwitchControlsEnabled(boolean enabled)
  {
    setExternalCameraEnabled(enabled);
    setFlashlightEnabled(enabled);
  }

  public AppCompatImageView getExposureButton()
  {
    return exposureButton;
  }

  public AppCompatImageView getExternalCameraButton()
  {
    return externalCameraButton;
  }

  public AppCompatImageView getFlashlightButton()
  {
    return flashlightButton;
  }

  public AppCompatImageView getSettingButton()
  {
    return settingButton;
  }

  public AppCompatImageView getUploadButton()
  {
    return uploadButton;
  }

  public AppCompatImageView getVfbButton()
  {
    return vfbButton;
  }

  public AppCompatImageView getObjectTrackButton()
  {
    return objectTrackButton;
  }

  public AppCompatImageView getTextPanButton()
  {
    return textPanButton;
  }

  public void hideTextPan()
  {
    // The visibility is checked first, so repeated calls change nothing.
    if (textPanButton != null && textPanButton.getVisibility() == View.VISIBLE)
    {
      textPanButton.setVisibility(View.GONE);
    }
  }

  public void showSettingsPanel()
  {
    settingPopupHelper.showSignedOutState();
  }

  public void hideSettingsPanel()
  {
    settingPopupHelper.showSignedInState();
  }

  /**
   * Cancelling before starting restarts the full five-second countdown, rather than continuing a
   * running one.
   */
  public void resetHideTimer()
  {
    hideTimer.cancel();
    hideTimer.start();
  }

  @Override
  public void onClick(View view)
  {
    int id = view.getId();
    AnalyticsTracker.getInstance().logClick(id);
    // The timer is cancelled up front and restarted at the end, so each handled click gives the
    // menu a fresh five seconds. The three feature checks below return early and leave the timer
    // cancelled.
    cancelHideTimer();
    switch (id)
    {
      case R.id.bottom_menu_control:
        // Acts as a toggle: a visible menu is hidden and a hidden one is shown.
        boolean hide = menuScroll.getVisibility() == View.VISIBLE;
        setMenuVisible(!hide);
        break;
      case R.id.end_voip_imgview:
        recorderActivity.showHangupDialog();
        break;
      case R.id.externalCamera_imgview:
        // A false result from FeatureNotice.showIfUnavailable ends the click here, before the
        // action runs and before the hide timer restarts.
        if (!FeatureNotice.showIfUnavailable(context, recorderActivity.getMessageView(), "External Source"))
        {
          return;
        }
        onExternalSourceClick();
        break;
      case R.id.flashlight_imgview:
        // Flashlight handling is delegated to the activity's camera menu and skipped when there is
        // none.
        if (recorderActivity.getCameraMenu() != null)
          recorderActivity.getCameraMenu().onFlashlightClicked(flashlightButton);
        break;
      case R.id.imgUpload:
      {
        Context context = this.context;
        Intent intent = new Intent(context, TVUUploadActivity.class);
        context.startActivity(intent);
        break;
      }
      case R.id.imgSetting:
        // The highlighted icon stays until the popup's dismiss listener restores the normal one.
        settingButton.setImageResource(R.drawable.ic_bottom_control_setting_bg);
        showSettingPopup();
        break;
      case R.id.object_track_mode_on:
        if (!FeatureNotice.showIfUnavailable(context, recorderActivity.getMessageView(), "Object Tracking"))
        {
          return;
        }
        toggleObjectTracking();
        break;
      case R.id.text_vfb:
        if (!FeatureNotice.showIfUnavailable(context, recorderActivity.getMessageView(), "VFB"))
        {
          return;
        }
        vfbButton.setImageResource(R.drawable.ic_bottom_control_vfb_bg);
        recorderActivity.showVfbPopup();
        break;
      case R.id.take_picture_imgview:
        // A snapshot is requested from FramePreProcessor before the display controller takes the
        // picture.
        FramePreProcessor.requestSnapshot();
        recorderActivity.displayController.takePicture();
        break;
      case R.id.text_pan:
        recorderActivity.switchPanMode();
        break;
    }
    startHideTimer();
  }

  public void showTextPan()
  {
    if (textPanButton != null && textPanButton.getVisibility() != View.VISIBLE)
    {
      textPanButton.setVisibility(View.VISIBLE);
    }
  }
}
