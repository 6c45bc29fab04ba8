/*
 * Runs a paged wizard that records, for each controller element in a fixed order, which key, mouse
 * button, trigger, hat direction or stick direction the user's gamepad produces, then saves the
 * result as a named profile tied to one gamepad's descriptor. Connected gamepads are tracked in
 * connectedGamepads through an InputDeviceListener that is registered in onResume and removed in
 * onPause. dispatchKeyEvent and dispatchGenericMotionEvent write into keyCodesByInput,
 * buttonMappings or axisMappings for currentInput, then call advanceOrSave. advanceOrSave moves
 * the pager forward or, past the last page, builds a MappingModel and saves it or asks how to
 * proceed. No input is captured until onActivityResult has set a non-empty mappingProfileName.
 */
package com.bellarex.xbxplay;

import display.SurfaceFrameRateUtils;

import net.evdelix.client.ByteUtil;

import app.gamepad.mapping.YButtonFragment;
import app.gamepad.mapping.AButtonFragment;
import app.gamepad.mapping.BButtonFragment;
import app.gamepad.mapping.XButtonFragment;
import app.gamepad.mapping.MenuButtonFragment2;
import app.gamepad.mapping.ViewButtonFragment;
import mapping.LeftBumperFragment;
import app.gamepad.mapping.RightBumperFragment;
import app.gamepad.mapping.LeftTriggerFragment;
import app.gamepad.mapping.RightTriggerFragment;
import mapping.LeftStickButtonFragment;
import app.gamepad.mapping.RightStickButtonFragment;
import app.gamepad.mapping.XboxButtonFragment2;
import app.gamepad.mapping.DpadUpFragment;
import app.gamepad.mapping.DpadLeftFragment;
import app.gamepad.mapping.DpadDownFragment;
import app.gamepad.mapping.DpadRightFragment;
import app.gamepad.mapping.MainUpFragment;
import app.gamepad.mapping.MainRightFragment;
import app.gamepad.mapping.SecondUpFragment;
import app.gamepad.mapping.SecondRightFragment;
import app.gamepad.mapping.MappingControlInterface;

import app.dispatch.ActivityBase;

import app.listeners.DialogDismissListener;

import dialog.DialogClickListener;

import handler.DelayedKeyCodeRunnable;

import pager.IntroPagerAdapter;

import gamepad.GamepadContext;

import gamepad.InputDeviceHelper;

import converter.DualSenseMappingConverter;

import app.logging.Logger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentFactory;

import com.bellarex.customgamepad.common.mapping.GamepadMappingInput;
import com.bellarex.xbxplay.enumeration.ActivityResult;
import com.bellarex.xbxplay.enumeration.IntentMsg;
import com.bellarex.xbxplay.gui.CustomViewPager;
import com.bellarex.xbxplay.preference.MappingModel;
import com.bellarex.xbxplay.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * Implements InputDeviceListener so the gamepad table stays current while resumed, and
 * MappingControlInterface so the pages can call onNext, onPrevious and setButtonState.
 */
public class MappingActivity extends ActivityBase implements InputManager.InputDeviceListener, MappingControlInterface {
	public static final int INITIAL_PAGE_INDEX = 0;

	// Stores connected controller contexts
	public final SparseArray<GamepadContext> connectedGamepads = new SparseArray<GamepadContext>();

	// The pressed buttons (virtual key codes or mouse buttons)
	public final HashSet<Integer> pressedInputs = new HashSet<Integer>();

	// The assigned virtual key codes or mouse buttons
	public final HashMap<GamepadMappingInput, List<Integer>> keyCodesByInput = new HashMap<GamepadMappingInput, List<Integer>>();

	// The assigned values to buttons
	public final HashMap<GamepadMappingInput, Integer> buttonMappings = new HashMap<GamepadMappingInput, Integer>();

	// The assigned values to axes
	public final HashMap<GamepadMappingInput, Integer> axisMappings = new HashMap<GamepadMappingInput, Integer>();

	// Well defined order of buttons/controller elements, corresponding to the pages in the mapping activity
	public final ArrayList<GamepadMappingInput> inputOrder = new ArrayList<GamepadMappingInput>();

	// Currently captured controller element
	public GamepadMappingInput currentInput = GamepadMappingInput.B_BUTTON;

	// Last captured d-pad value, 4 means centered
	public int lastMappedValue = 4;

	/**
	 * Last primary-button state seen on the Android S+ mouse path; that path acts only when the
	 * state changes between 0 and BUTTON_PRIMARY, so repeated move events with the same state do
	 * nothing.
	 */
	public int lastMouseButtonState = 0;

	// When gamepad input is captured for the current controller element
	public boolean isGamepadCapturing = false;

	// The current capturing mode type
	public boolean isJoystickCapturing = false;
	/**
	 * Together with isGamepadCapturing, makes motion events be read as hat directions into
	 * buttonMappings; when a key, trigger or click is captured instead, any hat value already
	 * stored for currentInput is removed so the input is not bound twice.
	 */
	public boolean isButtonCapturing = false;
	/**
	 * In multi-bind mode an input needs two codes held together: the first press is stored alone,
	 * and a second press while it is still stored completes the pair. Releasing the first code
	 * before that removes it again. setButtonState changes this flag and clears the input's list
	 * when it does.
	 */
	public boolean isMultiBindMode;

	/**
	 * Gates key, trigger and mouse capture; when false, presses still update pressedInputs but
	 * nothing is stored.
	 */
	public boolean isMappingEnabled = true;

	// When set to true, the pressed key code is captured after a short delay
	// When set to false, the key code will be immediately captured and mapped to an element on the mapping chart
	public boolean isDelayedCapture = false;

	// Set on every page change, cleared once the stick has been seen near its center
	public boolean isMainJoystickAtRest = true;
	/**
	 * Same two-phase role as isMainJoystickAtRest, for the stick read from the context's
	 * rightStickXAxis and rightStickYAxis.
	 */
	public boolean isSecondJoystickAtRest = true;

	// When one of the trigger axis' has been pressed before
	public boolean isFirstAxisHeld = false;
	/**
	 * Held state of the right trigger, the counterpart of isFirstAxisHeld.
	 */
	public boolean isSecondAxisHeld = false;

	/**
	 * Set in onCreate from Android Q upward; it enables the mouse-source capture path and is
	 * passed to translateKeyCode.
	 */
	public boolean isMouseSupported = false;
	/**
	 * Result of ByteUtil.isChromeOs, passed to translateKeyCode so key codes are translated per
	 * platform.
	 */
	public boolean isSpecialDevice = false;

	public InputManager inputManager;

	public LinearLayout rootLayout;

	public CustomViewPager viewPager;
	public IntroPagerAdapter pagerAdapter;
	/**
	 * Empty until the profile-name dialog returns a name; while it is empty, both dispatch methods
	 * hand every event to the superclass.
	 */
	public String mappingProfileName = "";

	public TextView pageCounterText;
	/**
	 * advanceOrSave and onPrevious compute their target page as this value plus or minus one, so
	 * it must match the pager's visible page for stepping to work.
	 */
	public int currentPageIndex = 0;

	public PreferenceManager preferenceManager;
	/**
	 * Filled with ActivityResult.values() so onActivityResult can turn a request code, which is
	 * started as an enum ordinal, back into the enum.
	 */
	public ActivityResult[] activityResults;

	/**
	 * Sends a motion event to one of three capture paths: joystick moves (hat, stick or trigger
	 * capture), mouse-source events when isMouseSupported, and from Android S a primary-button
	 * path driven by state changes. The first two return true; the S path falls through to the
	 * superclass.
	 */
	@Override
	public final boolean dispatchGenericMotionEvent(MotionEvent motionEvent) {
		// Without a profile name every motion event falls through to the superclass untouched.
		if (!mappingProfileName.isEmpty()) {

			// Check that the event came from a joystick
			int source = motionEvent.getSource() & InputDevice.SOURCE_JOYSTICK;

			// Check that it is a gamepad controller
			if (source == InputDevice.SOURCE_JOYSTICK && motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
				// Joystick moves from devices not in connectedGamepads still reach the return true
				// below, so they are consumed without effect.
				GamepadContext gamepadContext = connectedGamepads.get(motionEvent.getDeviceId());

				// Capturing gamepad input for the current controller element
				if (isGamepadCapturing && gamepadContext != null) {

					// Hat capture: getHatDirection reduces the event to one direction value, with
					// 4 meaning centered.
					if (isButtonCapturing) {
						int mappedValue = InputDeviceHelper.getHatDirection(gamepadContext, motionEvent);

						// Check that the value is valid
						if (mappedValue != lastMappedValue && mappedValue != 4) {
							// Remembering the value means a held direction is stored once; the hat
							// must report 4 before the same direction can be captured on a later
							// page.
							lastMappedValue = mappedValue;

							buttonMappings.put(currentInput, mappedValue);

							advanceOrSave();
						} else {
							// Resetting to centered here is what allows the next page to accept
							// the same direction again.
							if (mappedValue == 4) {
								lastMappedValue = 4;
							}
						}

					} else if (isJoystickCapturing) {
						// Process joystick motion event
						InputDevice gamepadDevice = motionEvent.getDevice();
						// The main stick is read from axes 0 and 1, which are MotionEvent.AXIS_X
						// and AXIS_Y.
						float motionEventAxisValue1 = InputDeviceHelper.getCenteredAxis(motionEvent, gamepadDevice, 0);
						float motionEventAxisValue2 = InputDeviceHelper.getCenteredAxis(motionEvent, gamepadDevice, 1);

						// Two phases: while the at-rest flag is set (advanceOrSave and onPrevious
						// set it), the stick must first be seen inside ±0.2 on both axes, and only
						// later moves can store a direction. An exact 0/0 reading also lands here,
						// so a centered stick never maps. On the MAIN_JOYSTICK_UP page the flag is
						// cleared even off-center.
						if (isMainJoystickAtRest || (motionEventAxisValue1 == 0 && motionEventAxisValue2 == 0)) {
							// Check if the stick is near its center (20% deadzone)
							if (motionEventAxisValue1 >= -0.2 && motionEventAxisValue1 <= 0.2
									&& motionEventAxisValue2 >= -0.2 && motionEventAxisValue2 <= 0.2) {
								isMainJoystickAtRest = false;

							} else if (GamepadMappingInput.MAIN_JOYSTICK_UP.equals(currentInput)) {
								isMainJoystickAtRest = false;
							}
						} else {
							// Only a near-full push counts: x=0.5, y=-0.97 passes through y, while
							// x=0.9, y=0.9 does not.
							if (Math.abs(motionEventAxisValue1) > 0.95 || Math.abs(motionEventAxisValue2) > 0.95) {
								// only care about prominent direction
								if (GamepadMappingInput.MAIN_JOYSTICK_UP.equals(currentInput) || GamepadMappingInput.SECOND_JOYSTICK_UP.equals(currentInput)) {
									if (motionEventAxisValue2 != 0) {
										// Only the sign is stored: y=-0.97 gives (int)(-0.97/0.97)
										// = -1, and y=0.98 gives 1.
										int motionEventAxisValue = (int) (motionEventAxisValue2 / Math.abs(motionEventAxisValue2));
										axisMappings.put(currentInput, motionEventAxisValue);

										advanceOrSave();
									} else if (motionEventAxisValue1 != 0) {
										int motionEventAxisValue = (int) (motionEventAxisValue1 / Math.abs(motionEventAxisValue1));
										axisMappings.put(currentInput, motionEventAxisValue);

										advanceOrSave();
									}
								} else {
									if (motionEventAxisValue1 != 0) {
										int motionEventAxisValue = (int) (motionEventAxisValue1 / Math.abs(motionEventAxisValue1));
										axisMappings.put(currentInput, motionEventAxisValue);

										advanceOrSave();
									} else if (motionEventAxisValue2 != 0) {
										int motionEventAxisValue = (int) (motionEventAxisValue2 / Math.abs(motionEventAxisValue2));
										axisMappings.put(currentInput, motionEventAxisValue);

										advanceOrSave();
									}
								}
							}
						}

						// Runs on the same event after the main-stick block, reading whatever
						// flags and currentInput that block left behind.
						int axis1 = gamepadContext.rightStickXAxis;
						int axis2 = gamepadContext.rightStickYAxis;

						// A context with neither right-stick axis (-1 for both) has its event
						// consumed without second-stick handling.
						if (axis1 == -1 && axis2 == -1) {
							return true;
						} else if (InputDeviceHelper.DualSenseMappingType2.FAULTY_MAPPING_DUALSENSE.equals(gamepadContext.gamepadType)) {
							// DualSense with faulty axis mapping: recenter and rescale the raw values
							float sCXFaulty = 0.5137255f;
							float sCYFaulty = 0.48627454f;

							// Worked trace for the X axis: a raw 1.0 minus the X offset is about
							// 0.486, doubled to about 0.973, which clears the 0.95 threshold; a
							// raw 0.0 gives about -1.027, clamped to -1.
							motionEventAxisValue1 = InputDeviceHelper.getCenteredAxis(motionEvent, gamepadDevice, axis1) - sCXFaulty;
							motionEventAxisValue2 = InputDeviceHelper.getCenteredAxis(motionEvent,
									gamepadDevice, axis2) - sCYFaulty;
							motionEventAxisValue1 *= 2.0f;
							motionEventAxisValue1 = (motionEventAxisValue1 > 0.0f) ? Math.min(1.0f, motionEventAxisValue1) : Math.max(-1.0f, motionEventAxisValue1);
							motionEventAxisValue2 *= 2.0f;
							motionEventAxisValue2 = (motionEventAxisValue2 > 0.0f) ? Math.min(1.0f, motionEventAxisValue2) : Math.max(-1.0f, motionEventAxisValue2);
						} else {
							motionEventAxisValue1 = InputDeviceHelper.getCenteredAxis(motionEvent, gamepadDevice, axis1);
							motionEventAxisValue2 = InputDeviceHelper.getCenteredAxis(motionEvent, gamepadDevice, axis2);
						}

						// Same rest-then-push gating as the main stick, using
						// isSecondJoystickAtRest.
						if (isSecondJoystickAtRest || (motionEventAxisValue1 == 0 && motionEventAxisValue2 == 0)) {
							// Check if the stick is near its center (20% deadzone)
							if (motionEventAxisValue1 >= -0.2 &&
									motionEventAxisValue1 <= 0.2 &&
									motionEventAxisValue2 >= -0.2 &&
									motionEventAxisValue2 <= 0.2) {
								isSecondJoystickAtRest = false;

							} else if (GamepadMappingInput.MAIN_JOYSTICK_UP.equals(currentInput)) {
								isSecondJoystickAtRest = false;

							}
						} else {
							if (Math.abs(motionEventAxisValue1) > 0.95 || Math.abs(motionEventAxisValue2) > 0.95) {
								// only care about prominent direction
								if (GamepadMappingInput.MAIN_JOYSTICK_UP.equals(currentInput) || GamepadMappingInput.SECOND_JOYSTICK_UP.equals(currentInput)) {
									if (motionEventAxisValue2 != 0) {
										int motionEventAxisValue = (int) (motionEventAxisValue2 / Math.abs(motionEventAxisValue2));
										// Second-stick directions are stored one unit further from
										// zero than the sign: -1 becomes -2 and 1 becomes 2, which
										// keeps them apart from the ±1 values stored for the main
										// stick.
										axisMappings.put(currentInput, motionEventAxisValue + (motionEventAxisValue < 0 ? -1 : 1));

										advanceOrSave();
									} else if (motionEventAxisValue1 != 0) {
										int motionEventAxisValue = (int) (motionEventAxisValue1 / Math.abs(motionEventAxisValue1));
										axisMappings.put(currentInput, motionEventAxisValue + (motionEventAxisValue < 0 ? -1 : 1));

										advanceOrSave();
									}
								} else {
									if (motionEventAxisValue1 != 0) {
										int motionEventAxisValue = (int) (motionEventAxisValue1 / Math.abs(motionEventAxisValue1));
										axisMappings.put(currentInput, motionEventAxisValue + (motionEventAxisValue < 0 ? -1 : 1));

										advanceOrSave();
									} else if (motionEventAxisValue2 != 0) {
										int motionEventAxisValue = (int) (motionEventAxisValue2 / Math.abs(motionEventAxisValue2));
										axisMappings.put(currentInput, motionEventAxisValue + (motionEventAxisValue < 0 ? -1 : 1));

										advanceOrSave();
									}
								}
							}
						}
					}
				} else if (isMappingEnabled && gamepadContext != null) {
					int lAxis = gamepadContext.leftTriggerAxis;
					int rAxis = gamepadContext.rightTriggerAxis;
					if (lAxis != -1 && rAxis != -1) {
						float lValue = motionEvent.getAxisValue(gamepadContext.leftTriggerAxis);
						float rValue = motionEvent.getAxisValue(gamepadContext.rightTriggerAxis);
						// Any non-zero reading marks the context as using trigger axes and sets
						// isKeyDispatchPending.
						if (lValue != 0f) {
							gamepadContext.isUsingLeftTriggerAxis = true;
							isKeyDispatchPending = true;
						}
						if (rValue != 0f) {
							gamepadContext.isUsingRightTriggerAxis = true;
							isKeyDispatchPending = true;
						}

						// The release threshold is the context's deadzone floored at 0.15: a
						// deadzone of 0.05 releases at 0.15 or below, while 0.3 releases at 0.3 or
						// below.
						float triggerDeadzone = gamepadContext.triggerDeadzone;
						if (triggerDeadzone < 0.15) {
							triggerDeadzone = 0.15f;
						}
						// -435 and -445 are the virtual codes of the left and right trigger axes
						if (lValue >= 0.75f && !isFirstAxisHeld) {
							isFirstAxisHeld = true;
							// In multi-bind mode the trigger is only recorded in pressedInputs and
							// never stored in the list.
							if (!pressedInputs.contains(-435)) {
								List<Integer> keyCodes = getKeyCodesFor(currentInput);
								if (keyCodes != null && !isMultiBindMode) {
									keyCodes.clear();
									keyCodes.add(-435);
									// Dropping the hat value keeps the input from being bound both
									// to the trigger and to a hat direction.
									if (isButtonCapturing) {
										buttonMappings.remove(currentInput);
									}

									advanceOrSave();
								}

								pressedInputs.add(-435);
							}
						} else if (isFirstAxisHeld && lValue <= triggerDeadzone) {
							isFirstAxisHeld = false;
							pressedInputs.remove(-435);
						} else if (rValue >= 0.75f && !isSecondAxisHeld) {
							isSecondAxisHeld = true;
							if (!pressedInputs.contains(-445)) {
								List<Integer> keyCodes = getKeyCodesFor(currentInput);
								if (keyCodes != null && !isMultiBindMode) {
									keyCodes.clear();
									keyCodes.add(-445);
									if (isButtonCapturing) {
										buttonMappings.remove(currentInput);
									}

									advanceOrSave();
								}

								pressedInputs.add(-445);
							}
						} else if (isSecondAxisHeld && rValue <= triggerDeadzone) {
							isSecondAxisHeld = false;
							pressedInputs.remove(-445);
						}
					}
				}

				return true;
			} else if (isMappingEnabled && isMouseSupported && motionEvent.getSource() == InputDevice.SOURCE_MOUSE) {
				int buttonState = motionEvent.getButtonState();

				// -425 is the virtual code of the primary mouse button
				if (buttonState == MotionEvent.BUTTON_PRIMARY) {
					if (!pressedInputs.contains(-425)) {
						List<Integer> keyCodes = getKeyCodesFor(currentInput);
						if (keyCodes != null) {
							if (isMultiBindMode) {
								// A click with exactly one code stored becomes the second half of
								// the pair; with any other count the list restarts with the click
								// alone.
								if (keyCodes.size() == 1) {
									keyCodes.add(-425);
								} else {
									keyCodes.clear();
									keyCodes.add(-425);
								}
							} else {
								keyCodes.clear();
								keyCodes.add(-425);
							}
						}
						viewPager.setPagingEnabled(false);

						pressedInputs.add(-425);
					}
				} else if (buttonState == 0) {
					if (pressedInputs.contains(-425)) {
						pressedInputs.remove(-425);
						viewPager.setPagingEnabled(true);

						List<Integer> keyCodes = getKeyCodesFor(currentInput);
						if (keyCodes != null) {
							if (isMultiBindMode && keyCodes.size() >= 2) {
								advanceOrSave();
							} else if (isMultiBindMode && keyCodes.size() == 1) {
								keyCodes.remove(Integer.valueOf(-425));
							} else if (!isMultiBindMode && keyCodes.size() == 1) {
								advanceOrSave();
							}
						}
					}
				}

				return true;
			} else if (isMappingEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !ByteUtil.isMouseHandlingDisabled()) {
				int buttonState = motionEvent.getButtonState();
				if (buttonState == MotionEvent.BUTTON_PRIMARY && buttonState != lastMouseButtonState) {
					lastMouseButtonState = MotionEvent.BUTTON_PRIMARY;

					if (!pressedInputs.contains(-425)) {
						List<Integer> keyCodes = getKeyCodesFor(currentInput);

						if (keyCodes != null) {
							if (isMultiBindMode) {
								if (keyCodes.size() == 1) {
									keyCodes.add(-425);

									advanceOrSave();
								} else {
									keyCodes.clear();
									keyCodes.add(-425);
								}
							} else {
								keyCodes.clear();
								keyCodes.add(-425);

								if (isButtonCapturing) {
									buttonMappings.remove(currentInput);
								}

								advanceOrSave();
							}
						}
					}
				} else if (buttonState == 0 && buttonState != lastMouseButtonState) {
					// Recording the new state first keeps further move events with the button up
					// from repeating this release handling.
					lastMouseButtonState = 0;
					pressedInputs.remove(-425);

					List<Integer> keyCodes = getKeyCodesFor(currentInput);

					if (keyCodes != null && isMultiBindMode && keyCodes.contains(-425)) {
						keyCodes.remove(Integer.valueOf(-425));
					}
				}
			} else if (isMouseSupported && motionEvent.getSource() == InputDevice.SOURCE_MOUSE) {
				// disable mouse movement
				return true;
			}
		}

		// If not, let it be handled by the next consumer.
		return super.dispatchGenericMotionEvent(motionEvent);
	}

	/**
	 * Cleared when a delayed key capture is scheduled and set again when a trigger axis reports a
	 * non-zero value.
	 */
	public boolean isKeyDispatchPending = true;

	/**
	 * Handles keys only from gamepads in connectedGamepads once a profile name exists. Each key is
	 * translated to the code that is stored, and true is returned to consume the event, except for
	 * the delayed-capture path.
	 */
	@Override
	public final boolean dispatchKeyEvent(final KeyEvent keyEvent) {
		// Check that it is coming from the gamepad controller
		GamepadContext gamepadContext = connectedGamepads.get(keyEvent.getDeviceId());
		if (gamepadContext == null || mappingProfileName.isEmpty()) {
			// If not, let it be handled by the next consumer.
			return super.dispatchKeyEvent(keyEvent);
		}

		int action = keyEvent.getAction();
		int scancode = keyEvent.getScanCode();

		// The stored code comes from the key code, scan code and platform flags together, so it
		// can differ from keyEvent.getKeyCode().
		int keyCodeToStore = InputDeviceHelper.translateKeyCode(gamepadContext, keyEvent.getKeyCode(), scancode, isMouseSupported, isSpecialDevice);

		boolean isOfflineVirtualKeyboard = InputDeviceHelper.shouldIgnoreKey(gamepadContext, keyCodeToStore, scancode);

		// Keys that shouldIgnoreKey selects are consumed here and never reach pressedInputs.
		if (isOfflineVirtualKeyboard) {
			return true;
		}

		if (action == KeyEvent.ACTION_DOWN) {
			// The pressedInputs check makes auto-repeat ACTION_DOWN events store nothing; only the
			// first down of a held key counts.
			if (isMappingEnabled && !pressedInputs.contains(keyCodeToStore)) {
				List<Integer> keyCodes = getKeyCodesFor(currentInput);
				if (keyCodes != null) {
					if (isMultiBindMode) {
						if (keyCodes.size() == 1) {
							keyCodes.add(keyCodeToStore);

							advanceOrSave();
						} else {
							keyCodes.clear();
							keyCodes.add(keyCodeToStore);
						}
					} else {
						// Delayed capture empties the list now and posts a DelayedKeyCodeRunnable
						// with the list and code after 250 ms. Returning false leaves the event
						// unconsumed and skips adding the code to pressedInputs.
						if (isDelayedCapture) {
							keyCodes.clear();
							isKeyDispatchPending = false;

							// Capture the key code after a short delay
							new Handler(Looper.getMainLooper()).postDelayed(new DelayedKeyCodeRunnable(this, keyCodes, keyCodeToStore), 250);

							return false;
						} else {
							keyCodes.clear();
							keyCodes.add(keyCodeToStore);

							if (isButtonCapturing) {
								buttonMappings.remove(currentInput);
							}

							advanceOrSave();
						}
					}
				}
			}

			// Added even when nothing was stored, so repeats of a held key are ignored until its
			// ACTION_UP.
			pressedInputs.add(keyCodeToStore);
		} else if (action == KeyEvent.ACTION_UP) {
			// In multi-bind mode, releasing a stored code removes it, so a half-entered pair does
			// not carry over.
			pressedInputs.remove(keyCodeToStore);

			List<Integer> keyCodes = getKeyCodesFor(currentInput);

			if (keyCodes != null && isMultiBindMode && keyCodes.contains(keyCodeToStore)) {
				keyCodes.remove(Integer.valueOf(keyCodeToStore));
			}
		}

		return true;
	}

	/**
	 * Lists the names of every profile saved for this descriptor, one per line, and offers Yes
	 * with those profiles and the new model, or No with the descriptor and the model. Any
	 * exception is caught and dropped, so on failure no dialog appears and the pager stays on its
	 * last page.
	 */
	public final void confirmOverwriteProfile(String descriptor, MappingModel mappingModel) {
		try {
			if (!isFinishing()) {
				List<MappingModel> existingMappings = preferenceManager.getAllGamepadMappingsForDescriptor(descriptor);
				StringBuilder mappingProfileNames = new StringBuilder();
				for (MappingModel existingMapping : existingMappings) {
					mappingProfileNames.append(existingMapping.getMappingProfileName());
					mappingProfileNames.append("\n");
				}
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
				alertDialogBuilder.setTitle(getString(R.string.overwrite_profile));

				alertDialogBuilder.setMessage(getResources().getString(R.string.overwrite_mapping_profile_message, mappingProfileNames.toString()))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.yes), new MappingDeleteClickListener(this, existingMappings, mappingModel, 0))
						.setNegativeButton(getString(R.string.no), new MappingDeleteClickListener(this, descriptor, mappingModel, 1));
				final AlertDialog overwriteDeviceProfileDialog = alertDialogBuilder.create();
				overwriteDeviceProfileDialog.show();
			}
		} catch (Exception ignored) {}
	}

	/**
	 * The request code indexes activityResults, so only codes started from an ActivityResult
	 * ordinal are valid. An empty name or a canceled dialog finishes the activity, but RESULT_OK
	 * with no extras leaves the name empty, so capture stays off.
	 */
	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// check if the request code is same as what is passed
		if (activityResults[requestCode] == ActivityResult.ENTER_MAPPING_PROFILE_NAME_ACTIVITY) {
			if (resultCode == Activity.RESULT_OK) {
				if (data != null && data.getExtras() != null) {
					String profileName = data.getExtras().getString(IntentMsg.MAPPING_PROFILE_NAME.toString());
					if (profileName != null && !profileName.isEmpty()) {
						mappingProfileName = profileName;
					} else {
						finish();
					}
				}
			} else {
				// enter profile name dialog was canceled
				finish();
			}
		}
	}

	/**
	 * Builds the 21 pages, the 17 key-code lists and the 21-entry inputOrder. The pages and
	 * inputOrder must stay in the same order because page index and input position line up.
	 */
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mapping);
		// Kept so onActivityResult can map request codes back to enum values.
		activityResults = ActivityResult.values();
		preferenceManager = PreferenceManager.getInstance(getApplicationContext());
		rootLayout = findViewById(R.id.rootRL);
		pageCounterText = findViewById(R.id.mapping_counter);
		// The counter starts at page 1 before the pager reports any change.
		pageCounterText.setText(getResources().getString(R.string.mapping_page_counter, "1"));
		inputManager = (InputManager) getSystemService(Context.INPUT_SERVICE);
		viewPager = findViewById(R.id.introPager);

		// Immersive fullscreen flags; onWindowFocusChanged applies them again whenever focus
		// returns.
		getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
						| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
						| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
						| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
						| View.SYSTEM_UI_FLAG_FULLSCREEN
						| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

		isMouseSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
		isSpecialDevice = ByteUtil.isChromeOs(this);

		Vector steps = new Vector<>();
		FragmentFactory mappingFragmentFactory = getSupportFragmentManager().getFragmentFactory();
		// Without a fragment factory no pages can be built, so the activity finishes.
		if (mappingFragmentFactory != null) {
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), BButtonFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), AButtonFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), XButtonFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), YButtonFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), MenuButtonFragment2.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), ViewButtonFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), LeftBumperFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), RightBumperFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), LeftTriggerFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), RightTriggerFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), LeftStickButtonFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), RightStickButtonFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), XboxButtonFragment2.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), DpadUpFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), DpadLeftFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), DpadDownFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), DpadRightFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), MainUpFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), MainRightFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), SecondUpFragment.class.getName()));
			steps.add(mappingFragmentFactory.instantiate(getClassLoader(), SecondRightFragment.class.getName()));

			// The four stick inputs get no list, so getKeyCodesFor returns null on those pages:
			// keys, triggers and clicks are ignored there and only stick motion fills
			// axisMappings.
			keyCodesByInput.put(GamepadMappingInput.B_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.A_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.X_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.Y_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.MENU_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.VIEW_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.LB_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.RB_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.LT_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.RT_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.XBOX_L3_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.XBOX_R3_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.XBOX_BUTTON, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.D_PAD_UP, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.D_PAD_LEFT, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.D_PAD_DOWN, new ArrayList<>());
			keyCodesByInput.put(GamepadMappingInput.D_PAD_RIGHT, new ArrayList<>());

			// Entries 0 to 20 line up with the 21 pages added above.
			inputOrder.add(GamepadMappingInput.B_BUTTON);
			inputOrder.add(GamepadMappingInput.A_BUTTON);
			inputOrder.add(GamepadMappingInput.X_BUTTON);
			inputOrder.add(GamepadMappingInput.Y_BUTTON);
			inputOrder.add(GamepadMappingInput.MENU_BUTTON);
			inputOrder.add(GamepadMappingInput.VIEW_BUTTON);
			inputOrder.add(GamepadMappingInput.LB_BUTTON);
			inputOrder.add(GamepadMappingInput.RB_BUTTON);
			inputOrder.add(GamepadMappingInput.LT_BUTTON);
			inputOrder.add(GamepadMappingInput.RT_BUTTON);
			inputOrder.add(GamepadMappingInput.XBOX_L3_BUTTON);
			inputOrder.add(GamepadMappingInput.XBOX_R3_BUTTON);
			inputOrder.add(GamepadMappingInput.XBOX_BUTTON);

			inputOrder.add(GamepadMappingInput.D_PAD_UP);
			inputOrder.add(GamepadMappingInput.D_PAD_LEFT);
			inputOrder.add(GamepadMappingInput.D_PAD_DOWN);
			inputOrder.add(GamepadMappingInput.D_PAD_RIGHT);

			inputOrder.add(GamepadMappingInput.MAIN_JOYSTICK_UP);
			inputOrder.add(GamepadMappingInput.MAIN_JOYSTICK_RIGHT);

			inputOrder.add(GamepadMappingInput.SECOND_JOYSTICK_UP);
			inputOrder.add(GamepadMappingInput.SECOND_JOYSTICK_RIGHT);

			// The page-change listener is attached before the adapter is set.
			pagerAdapter = new IntroPagerAdapter(getSupportFragmentManager(), steps);
			MappingPageChangeListener pageChangeListener = new MappingPageChangeListener(MappingActivity.this);
			viewPager.addOnPageChangeListener(pageChangeListener);
			viewPager.setAdapter(pagerAdapter);
		} else {
			finish();
		}

		// Pointer hiding is best effort: any failure is logged and the wizard still runs.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { // Android Q (Android 10)
			// If necessary, hide mouse cursor
			try {
				// Hide the pointer icon and capture the pointer
				rootLayout.setPointerIcon(AndroidCompat.getSystemIcon(this));
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // Android O (Android 8)
					rootLayout.requestPointerCapture();
				}
				for (int i = 0; i < rootLayout.getChildCount(); i++) {
					rootLayout.getChildAt(i).setPointerIcon(AndroidCompat.getSystemIcon(this));
				}
			} catch (Exception e) {
				Logger.error("Could not hide mouse pointer in MappingActivity", e);
			}
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) { // Android R (Android 11)
			SurfaceFrameRateUtils.apply(rootLayout);
		}

		// The first prompt waits for the first layout pass.
		rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(firstLayoutListener);
	}

	// Runs once after the first layout: shows the mapping intro on first use, otherwise asks for the profile name
	public final ViewTreeObserver.OnGlobalLayoutListener firstLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		// Removes itself first so it runs once. On first use the intro dialog is shown and the
		// first-use flag is cleared before showing it; otherwise the name dialog starts with the
		// enum ordinal as request code.
		@Override
		public void onGlobalLayout() {
			rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			if (!isFinishing()) {
				if (preferenceManager.applicationInfoModel.getWasMappingOpenedForTheFirstTime()) {
					preferenceManager.disableMappingOpenedForTheFirstTime();
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MappingActivity.this);
					alertDialogBuilder.setTitle(getString(R.string.mapping_dialog_title));
					alertDialogBuilder.setMessage(getResources().getString(R.string.mapping_dialog_message))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.ok), new DialogClickListener(3, MappingActivity.this));
					final AlertDialog mappingIntroDialog = alertDialogBuilder.create();
					mappingIntroDialog.show();
				} else {
					startActivityForResult(new Intent(MappingActivity.this, EnterMappingProfileNameDialogActivity.class), ActivityResult.ENTER_MAPPING_PROFILE_NAME_ACTIVITY.ordinal());
				}
			}
		}
	};

	/**
	 * Adds a context only for gamepad device ids not yet known, with the gamepad type chosen from
	 * the remote DualSense preference; a device that has already vanished (getDevice null) is
	 * skipped.
	 */
	@Override
	public final void onInputDeviceAdded(int deviceId) {
		// Ignore events while finishing
		if (isFinishing()) {
			return;
		}

		if (InputDeviceHelper.isGamepad(deviceId)) {
			GamepadContext gamepadContext = connectedGamepads.get(deviceId);

			if (gamepadContext == null) {
				InputDeviceHelper.DualSenseMappingType2 gamepadType = InputDeviceHelper.getGamepadType(deviceId, DualSenseMappingConverter.toMappingType(preferenceManager.remotePreferenceModel.getDualSenseMappingType()));
				InputDevice inputDevice = InputDevice.getDevice(deviceId);
				if (inputDevice != null) {
					gamepadContext = InputDeviceHelper.createGamepadContext(deviceId, gamepadType, inputDevice, false);
					connectedGamepads.put(deviceId, gamepadContext);
					Toast.makeText(this, getString(R.string.connected_gamepad), Toast.LENGTH_LONG).show();
					Logger.info(new Object[]{gamepadContext.describe()}, "Connected gamepad context {}");
				}
			}
		}
	}

	/**
	 * Forgets the device and shows a toast only if it was one of the tracked gamepads.
	 */
	@Override
	public final void onInputDeviceRemoved(int deviceId) {
		// Ignore events while finishing
		if (isFinishing()) {
			return;
		}

		GamepadContext gamepadContext = connectedGamepads.get(deviceId);

		if (gamepadContext != null) {
			connectedGamepads.remove(deviceId);
			Toast.makeText(this, getString(R.string.disconnected_gamepad), Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public final void onInputDeviceChanged(int deviceId) {
		// Ignore
	}

	/**
	 * Unregistered here, so connects and disconnects during pause are missed; onResume rescans to
	 * catch up.
	 */
	@Override
	public final void onPause() {
		if (inputManager != null) {
			inputManager.unregisterInputDeviceListener(this);
		}
		super.onPause();
	}

	@Override
	public final void onResume() {
		super.onResume();
		if (inputManager != null) {
			// Setup input controller listener
			inputManager.registerInputDeviceListener(this, null);

			// Immediately collect the list of already connected controllers
			int beforeConnect = connectedGamepads.size();
			int[] deviceIds = inputManager.getInputDeviceIds();
			for (int devId : deviceIds) {
				if (InputDeviceHelper.isGamepad(devId)) {
					GamepadContext gamepadContext = connectedGamepads.get(devId);

					if (gamepadContext == null) {
						InputDeviceHelper.DualSenseMappingType2 gamepadType = InputDeviceHelper.getGamepadType(devId, DualSenseMappingConverter.toMappingType(preferenceManager.remotePreferenceModel.getDualSenseMappingType()));
						InputDevice inputDevice = InputDevice.getDevice(devId);
						if (inputDevice != null) {
							gamepadContext = InputDeviceHelper.createGamepadContext(devId, gamepadType, inputDevice, false);
							connectedGamepads.put(devId, gamepadContext);
							Logger.info(new Object[]{gamepadContext.describe()}, "Connected gamepad context {}");
						}
					}
				}
			}

			if (connectedGamepads.size() > beforeConnect) {
				Toast.makeText(this, getString(R.string.connected_gamepad), Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public final void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

			if (!isFinishing()) {
				// Posted with a 500 ms delay after focus returns, and only while the activity is
				// not finishing.
				new Handler(Looper.getMainLooper()).postDelayed(new androidx.activity.ActionRunnable(13, this), 500);
			}
		}
	}

	/**
	 * Resets both stick rest flags, so the next page again needs a centered stick before a
	 * direction counts. Then either moves to the next page or, past the last one, saves.
	 */
	public final void advanceOrSave() {
		int currentIndex = currentPageIndex + 1;

		isMainJoystickAtRest = true;
		isSecondJoystickAtRest = true;

		// With 21 fragments the last index is 20: on page 20, currentIndex becomes 21, which is
		// greater than 20, so saving starts.
		if (currentIndex > pagerAdapter.fragments.size() - 1) {
			// Save mapping

			if (mappingProfileName != null && !mappingProfileName.isEmpty()) {
				try {
					// Works on a clone so device callbacks during the dialogs cannot change the
					// set being chosen from.
					SparseArray<GamepadContext> gamepadsToSave = connectedGamepads.clone();
					// One gamepad: its descriptor keys the profile, and an existing profile for it
					// leads to the overwrite dialog instead of a direct save and finish.
					if (gamepadsToSave.size() == 1) {
						String descriptor = gamepadsToSave.valueAt(0).descriptor;

						// create the mapping model for saving
						MappingModel mappingModel = new MappingModel(descriptor, mappingProfileName, keyCodesByInput, buttonMappings, axisMappings);

						// check if descriptor already exists
						// ask for replacing mapping profile
						// otherwise, regular save
						if (preferenceManager.doesGamepadMappingProfileWithDescriptorExits(descriptor)) {
							confirmOverwriteProfile(descriptor, mappingModel);
						} else {
							preferenceManager.saveGamepadMappingPreferences(mappingModel);
							Toast.makeText(MappingActivity.this, getResources().getString(R.string.saved_mapping_profile_with_name, mappingProfileName), Toast.LENGTH_SHORT).show();
							this.finish();
						}
					} else if (gamepadsToSave.size() > 1) {

						if (!MappingActivity.this.isFinishing()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MappingActivity.this);
							alertDialogBuilder.setTitle(getString(R.string.select_controller_to_save_mapping_profile));
							final ArrayAdapter<GamepadContext> arrayAdapter = new ArrayAdapter<>(MappingActivity.this, android.R.layout.select_dialog_singlechoice);
							for (int i = 0; i < gamepadsToSave.size(); i++) {
								GamepadContext context = gamepadsToSave.valueAt(i);
								arrayAdapter.add(context);
							}
							alertDialogBuilder.setNegativeButton(getResources().getString(R.string.cancel_button),
									new DialogDismissListener(8)).setCancelable(false);
							alertDialogBuilder.setAdapter(arrayAdapter, new ProfileActionClickListener(this, 0, arrayAdapter));

							final AlertDialog selectControllerToSaveMappingProfileDialog = alertDialogBuilder.create();
							selectControllerToSaveMappingProfileDialog.show();
						}
					} else if (gamepadsToSave.size() <= 0) {

						// show dialog that no controller connected
						if (!isFinishing()) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MappingActivity.this);
							alertDialogBuilder.setTitle(getString(R.string.controller_dialog_title));
							alertDialogBuilder.setMessage(getResources().getString(R.string.controller_dialog_message))
									.setCancelable(false)
									.setPositiveButton(getString(R.string.yes), new DialogClickListener(2, this))
									.setNegativeButton(getString(R.string.no), new DialogDismissListener(9));

							final AlertDialog controllerMissingDialog = alertDialogBuilder.create();
							controllerMissingDialog.show();
						}
					}
				} catch (Exception e) {
					// Any failure while saving is logged only; the activity stays open on the last
					// page.
					Logger.error("Unexpected exception while saving mapping profile", e);
				}
			}
		} else {
			// Moving the pager is the only step here; the page index and current input are not
			// updated in this method.
			viewPager.setCurrentItem(currentIndex);
		}
	}

	/**
	 * A page's next action follows the same path as a captured input, including the save at the
	 * end.
	 */
	@Override
	public final void onNext() {
		advanceOrSave();
	}

	/**
	 * Resets the rest flags like advanceOrSave; on the first page it does nothing.
	 */
	@Override
	public final void onPrevious() {
		int previousIndex = currentPageIndex - 1;

		isMainJoystickAtRest = true;
		isSecondJoystickAtRest = true;

		if (previousIndex >= 0) {
			viewPager.setCurrentItem(previousIndex);
		}
	}

	/**
	 * Only a real change of mode clears the given input's list, so a page switching from single to
	 * multi-bind starts from an empty list; repeating the same mode keeps stored codes.
	 */
	@Override
	public final void setButtonState(GamepadMappingInput gamepadMappingInput, boolean isMultiBindMode) {
		if (this.isMultiBindMode != isMultiBindMode) {
			this.isMultiBindMode = isMultiBindMode;
			List<Integer> keyCodes = keyCodesByInput.get(gamepadMappingInput);
			if (keyCodes != null) {
				keyCodes.clear();
			}
		}
	}

	/**
	 * Returns null for the four stick inputs, which have no list in keyCodesByInput; every caller
	 * checks for null.
	 */
	public final List<Integer> getKeyCodesFor(GamepadMappingInput gamepadMappingInput) {
		return keyCodesByInput.get(gamepadMappingInput);
	}
}
