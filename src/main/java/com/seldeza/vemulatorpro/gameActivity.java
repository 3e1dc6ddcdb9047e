/*
 * Runs the emulator screen and turns on-screen buttons, game controller keys and touches into
 * changes to the emulated VMU's P3 button register and interrupt flags. onCreate wires each
 * ImageButton and registers the EmulationView as the surface callback. Each press goes through
 * inputButton_Press, which for most buttons clears the button's P3 bit and may flag a P3
 * interrupt, and each release goes through inputButton_Release, which sets the bit again. The
 * static startEmulation builds the VMU and searches a fixed list of storage paths for a BIOS
 * image. It switches to HLE when no image loads or the HLE setting skips the search, then starts
 * the GPU and CPU. State is shared through static fields such as vmu, IsHLE and endFlag, and
 * through MainActivity.BIOSFlag, while onPause and onResume pause and resume the VMU.
 */
package com.seldeza.vemulatorpro;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import java.io.IOException;

public class gameActivity extends AppCompatActivity
{
    /**
     * Created by startEmulation and kept static, so it belongs to the class rather than to any one
     * instance of this activity.
     */
    public static VMU vmu;
    /**
     * Set in onCreate and returned by getEV; being static, it points at the view of the most
     * recently created instance.
     */
    public static EmulationView emulationView_ref;

    /**
     * Each on-screen button is drawn at alpha 100 while idle and at 255 while held.
     */
    private ImageButton button_UP_ref;
    private ImageButton button_DOWN_ref;
    private ImageButton button_LEFT_ref;
    private ImageButton button_RIGHT_ref;
    private ImageButton button_A_ref;
    private ImageButton button_B_ref;
    private ImageButton button_MODE_ref;
    private ImageButton button_SLEEP_ref;
    private ImageButton button_AB_ref;

    /**
     * Container of the on-screen buttons; it is hidden when a mapped hardware key is pressed and
     * shown again on a screen touch.
     */
    private LinearLayout inputArea_ref;

    public static VE_VMS_INTERRUPTS interrupts;

    /**
     * Surface holder of the emulation view, with that view registered as its callback in onCreate.
     */
    static SurfaceHolder screenHolder;
    /**
     * Volatile, so a write on one thread is seen by others. When true, the MODE button is hidden
     * and ignores touches, and startEmulation sets it when no BIOS is loaded.
     */
    static volatile boolean IsHLE;
    static boolean surfaceReady;
    /**
     * Read in onResume: when set, the activity returns to the main screen instead of resuming
     * emulation, and the flag is then cleared.
     */
    static boolean endFlag;

    /**
     * Buttons that the press and release methods map to P3 bits. AB stands for A and B together,
     * and SLEEP is handled apart on press.
     */
    enum inputButtons
    {
        BUTTON_UP,
        BUTTON_DOWN,
        BUTTON_LEFT,
        BUTTON_RIGHT,
        BUTTON_A,
        BUTTON_B,
        BUTTON_SLEEP,
        BUTTON_MODE,
        BUTTON_AB,
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);

        // Create a variable that points to the user input buttons
        button_UP_ref = (ImageButton)findViewById(R.id.button_UP);
        // Alpha 100 is the idle look; the touch listeners raise it to 255 while a button is held.
        button_UP_ref.setImageAlpha(100);
        button_DOWN_ref = (ImageButton)findViewById(R.id.button_DOWN);
        button_DOWN_ref.setImageAlpha(100);
        button_LEFT_ref = (ImageButton)findViewById(R.id.button_LEFT);
        button_LEFT_ref.setImageAlpha(100);
        button_RIGHT_ref = (ImageButton)findViewById(R.id.button_RIGHT);
        button_RIGHT_ref.setImageAlpha(100);
        button_A_ref = (ImageButton)findViewById(R.id.button_A);
        button_A_ref.setImageAlpha(100);
        button_B_ref = (ImageButton)findViewById(R.id.button_B);
        button_B_ref.setImageAlpha(100);
        button_MODE_ref = (ImageButton)findViewById(R.id.button_MODE);
        button_MODE_ref.setImageAlpha(100);
        button_SLEEP_ref = (ImageButton)findViewById(R.id.button_SLEEP);
        button_SLEEP_ref.setImageAlpha(100);
        button_AB_ref = (ImageButton)findViewById(R.id.button_AB);
        button_AB_ref.setImageAlpha(100);

        // Hide MODE BUTTON if HLE is enabled
        if(IsHLE)
            button_MODE_ref.setVisibility(View.GONE);

        inputArea_ref = (LinearLayout)findViewById(R.id.inputArea);

        // Register screen with Emulation view so we can get holder
        emulationView_ref = (EmulationView)findViewById(R.id.emulationView);
        screenHolder = emulationView_ref.getHolder();
        // The view is added as the holder's callback, so it receives the surface created, changed
        // and destroyed calls.
        screenHolder.addCallback(emulationView_ref);

        // Apply on touch listeners for each button
        button_UP_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // ACTION_DOWN presses and ACTION_UP releases; other actions, such as
                        // moves, are consumed with no effect because the listener always returns
                        // true. The listeners below follow the same pattern.
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_UP);
                            button_UP_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_UP);
                            button_UP_ref.setImageAlpha(100);
                        }

                        return true;
                    }
                }
        );
        button_DOWN_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_DOWN);
                            button_DOWN_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_DOWN);
                            button_DOWN_ref.setImageAlpha(100);
                        }

                        return true;
                    }
                }
        );
        button_LEFT_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_LEFT);
                            button_LEFT_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_LEFT);
                            button_LEFT_ref.setImageAlpha(100);
                        }

                        return true;
                    }
                }
        );
        button_RIGHT_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_RIGHT);
                            button_RIGHT_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_RIGHT);
                            button_RIGHT_ref.setImageAlpha(100);
                        }

                        return true;
                    }
                }
        );
        button_A_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_A);
                            button_A_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_A);
                            button_A_ref.setImageAlpha(100);
                        }

                        return true;
                    }
                }
        );
        // AB sets or clears the A and B bits together in one P3 write.
        button_AB_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_AB);
                            button_AB_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_AB);
                            button_AB_ref.setImageAlpha(100);
                        }

                        return true;
                    }
                }
        );
        button_B_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_B);
                            button_B_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_B);
                            button_B_ref.setImageAlpha(100);
                        }

                        return true;
                    }
                }
        );
        button_MODE_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Returning false leaves the touch unconsumed, so in HLE mode this button
                        // sends nothing to the emulated register.
                        if(IsHLE)
                            return false;

                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_MODE);
                            button_MODE_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_MODE);
                            button_MODE_ref.setImageAlpha(100);
                        }

                        return true;
                    }
                }
        );
        button_SLEEP_ref.setOnTouchListener(
                new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        if(event.getAction() == MotionEvent.ACTION_DOWN)
                        {
                            inputButton_Press(inputButtons.BUTTON_SLEEP);
                            button_SLEEP_ref.setImageAlpha(255);
                        }
                        if(event.getAction() == MotionEvent.ACTION_UP)
                        {
                            inputButton_Release(inputButtons.BUTTON_SLEEP);

                            // The sleep button stays lit after release while the VMU reports it is
                            // in sleep state, so its look follows that state rather than the
                            // finger.
                            if(!VMU.inSleepState)
                                button_SLEEP_ref.setImageAlpha(100);
                            else
                                button_SLEEP_ref.setImageAlpha(255);
                        }

                        return true;
                    }
                }
        );
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // startMainActivity finishes this activity; clearing the flag afterwards lets a later
        // onResume resume emulation normally.
        if(endFlag)
        {
            startMainActivity();
            endFlag = false;
        }
        else
        {
            // Undoes the VMU.pause made in onPause, then hides the action bar and sets full screen
            // again.
            VMU.resume();
            enterFullScreen();
        }
    }
    @Override
    public void onPause()
    {
        super.onPause();
        // Runs on every pause, including when the quick menu opened by BACK covers this activity.
        VMU.pause();
    }
    @Override
    public void onStop()
    {
        super.onStop();
    }

    /**
     * BACK, the D-pad, gamepad A and B, START (MODE) and SELECT (SLEEP) are mapped. A mapped key
     * press hides the on-screen buttons, and a screen touch brings them back.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent)
    {
        // BACK opens the quick menu but does not return, so every check below fails and the method
        // returns false for it.
        if(keyCode == KeyEvent.KEYCODE_BACK)
            startActivity(new Intent(getApplicationContext(), quickMenuActivity.class));
        // Each mapped key presses its button and hides the on-screen buttons. Key repeats while a
        // key is held call inputButton_Press again, which sets the P3INT bit and may flag the
        // interrupt again.
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            inputButton_Press(inputButtons.BUTTON_UP);
            inputArea_ref.setVisibility(View.INVISIBLE);
            return true;
        } // UP
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            inputButton_Press(inputButtons.BUTTON_DOWN);
            inputArea_ref.setVisibility(View.INVISIBLE);
            return true;
        } // DOWN
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
        {
            inputButton_Press(inputButtons.BUTTON_LEFT);
            inputArea_ref.setVisibility(View.INVISIBLE);
            return true;
        } // LEFT
        if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            inputButton_Press(inputButtons.BUTTON_RIGHT);
            inputArea_ref.setVisibility(View.INVISIBLE);
            return true;
        } // RIGHT
        if(keyCode == KeyEvent.KEYCODE_BUTTON_A)
        {
            inputButton_Press(inputButtons.BUTTON_A);
            inputArea_ref.setVisibility(View.INVISIBLE);
            return true;
        } // 'A' Button, xbox
        if(keyCode == KeyEvent.KEYCODE_BUTTON_B)
        {
            inputButton_Press(inputButtons.BUTTON_B);
            inputArea_ref.setVisibility(View.INVISIBLE);
            return true;
        } // 'B' Button, xbox
        // START maps to MODE. inputButton_Press does not check IsHLE, so this key reaches the
        // register even when the touch MODE button is hidden.
        if(keyCode == KeyEvent.KEYCODE_BUTTON_START)
        {
            inputButton_Press(inputButtons.BUTTON_MODE);
            inputArea_ref.setVisibility(View.INVISIBLE);
            return true;
        } // 'Menu/Start' Button, xbox
        // SELECT maps to SLEEP, which on press toggles the CPU state instead of clearing a P3 bit.
        if(keyCode == KeyEvent.KEYCODE_BUTTON_SELECT)
        {
            inputButton_Press(inputButtons.BUTTON_SLEEP);
            inputArea_ref.setVisibility(View.INVISIBLE);
            return true;
        }
        // Unmapped keys are reported as not handled.
        return false;
    }
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent keyEvent)
    {
        // Releases mirror onKeyDown but leave the on-screen buttons hidden until a touch.
        if(keyCode == KeyEvent.KEYCODE_DPAD_UP)
        {
            inputButton_Release(inputButtons.BUTTON_UP);
            return true;
        } // UP
        if(keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
        {
            inputButton_Release(inputButtons.BUTTON_DOWN);
            return true;
        } // DOWN
        if(keyCode == KeyEvent.KEYCODE_DPAD_LEFT)
        {
            inputButton_Release(inputButtons.BUTTON_LEFT);
            return true;
        } // LEFT
        if(keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)
        {
            inputButton_Release(inputButtons.BUTTON_RIGHT);
            return true;
        } // RIGHT
        if(keyCode == KeyEvent.KEYCODE_BUTTON_A)
        {
            inputButton_Release(inputButtons.BUTTON_A);
            return true;
        } // 'A' Button, xbox
        if(keyCode == KeyEvent.KEYCODE_BUTTON_B)
        {
            inputButton_Release(inputButtons.BUTTON_B);
            return true;
        } // 'B' Button, xbox
        if(keyCode == KeyEvent.KEYCODE_BUTTON_START)
        {
            inputButton_Release(inputButtons.BUTTON_MODE);
            return true;
        } // 'Menu/Start' Button, xbox
        if(keyCode == KeyEvent.KEYCODE_BUTTON_SELECT)
        {
            inputButton_Release(inputButtons.BUTTON_SLEEP);
            return true;
        }
        // Every key up, mapped or not, including BACK, is reported as handled.
        return true;
    }

    /**
     * Marks a button as pressed in the emulated P3 register, then sets bit 0x02 of P3INT and may
     * flag a P3 interrupt. Example: if P3 reads 0xFF, the two inversions around OR 0x01 leave a
     * low byte of 0xFE, so only bit 0 (UP) is cleared.
     */
    private void inputButton_Press(inputButtons x)
    {
        // Invert because cleared bits identify if a button is pressed
        int buttonReg = ~(VE_VMS_RAM.readByte(VE_VMS_RAM.P3));

        switch (x)
        {
            case BUTTON_UP:
                buttonReg |= 0x01;
                break;
            case BUTTON_DOWN:
                buttonReg |= 0x02;
                break;
            case BUTTON_LEFT:
                buttonReg |= 0x04;
                break;
            case BUTTON_RIGHT:
                buttonReg |= 0x08;
                break;
            case BUTTON_A:
                buttonReg |= 0x10;
                break;
            case BUTTON_B:
                buttonReg |= 0x20;
                break;
            case BUTTON_MODE:
                buttonReg |= 0x40;
                break;
            // SLEEP changes no P3 bit: a nonzero CPU state becomes 0 and 0 becomes 1. The double
            // inversion then writes P3 back unchanged.
            case BUTTON_SLEEP:
                if(VE_VMS_CPU.state != 0)
                    VE_VMS_CPU.state = 0;
                else
                    VE_VMS_CPU.state = 1;
                break;
            // This is the last case, so no break is needed; A and B are pressed together.
            case BUTTON_AB:
                buttonReg |= 0x10;
                buttonReg |= 0x20;
        }

        // Invert again and write the button register
        VE_VMS_RAM.writeByte(VE_VMS_RAM.P3, ~buttonReg);

        // Bit 0x02 of P3INT is set on every press, SLEEP included, before the two bit tests below
        // read P3INT again.
        VE_VMS_RAM.writeByte(VE_VMS_RAM.P3INT, VE_VMS_RAM.readByte(VE_VMS_RAM.P3INT) | 0x02);

        // Clear register 0x0107 when bit 2 of 0x014E is set
        if((VE_VMS_RAM.readByte(VE_VMS_RAM.P3INT) & 0x04) != 0)
            VE_VMS_RAM.writeByte(VE_VMS_RAM.PCON, 0);

        // If P3 is routed to button inputs, flag an interrupt when pushed
        if((VE_VMS_RAM.readByte(VE_VMS_RAM.P3INT) & 0x01) != 0)
        {
            // P3_Taken is cleared when the interrupt is flagged. inputButton_Release does nothing
            // while it stays false, so the button's bit remains cleared.
            VE_VMS_INTERRUPTS.setP3();
            VE_VMS_INTERRUPTS.P3_Taken = false;
        }
    }
    /**
     * Sets the button's P3 bit to mark it released, but only when VE_VMS_INTERRUPTS.P3_Taken is
     * true. Example: with P3 at 0xFE while UP is held, releasing UP ORs in 0x01 and writes 0xFF.
     */
    private void inputButton_Release(inputButtons x)
    {
        // Ignore button release if P3 is not taken
        if(!VE_VMS_INTERRUPTS.P3_Taken)
            return;

        // Setting a bit marks the button as released
        int buttonReg = (VE_VMS_RAM.readByte(VE_VMS_RAM.P3));

        switch (x)
        {
            case BUTTON_UP:
                buttonReg |= 0x01;
                break;
            case BUTTON_DOWN:
                buttonReg |= 0x02;
                break;
            case BUTTON_LEFT:
                buttonReg |= 0x04;
                break;
            case BUTTON_RIGHT:
                buttonReg |= 0x08;
                break;
            case BUTTON_A:
                buttonReg |= 0x10;
                break;
            case BUTTON_B:
                buttonReg |= 0x20;
                break;
            case BUTTON_MODE:
                buttonReg |= 0x40;
                break;
            // Unlike the press, SLEEP release sets bit 0x80 of P3.
            case BUTTON_SLEEP:
                buttonReg |= 0x80;
                break;
            case BUTTON_AB:
                buttonReg |= 0x10;
                buttonReg |= 0x20;
        }

        // Write the button register
        VE_VMS_RAM.writeByte(VE_VMS_RAM.P3, buttonReg);
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchEvent)
    {
        // Reached for touches that no child view consumed, such as touches outside the buttons. A
        // down touch brings back the on-screen buttons hidden by a key press.
        if(touchEvent.getAction() == MotionEvent.ACTION_DOWN)
        {
            inputArea_ref.setVisibility(View.VISIBLE);
            return true;
        }
        return false;
    }

    static EmulationView getEV(){return emulationView_ref;}

    /**
     * Builds a VMU, tries up to eight BIOS files in order, then starts the GPU and CPU.
     * MainActivity.BIOSFlag counts failed loads: each try block runs only when the flag equals its
     * position, and a failed load moves the flag on. With the flag entering at 0, as this method
     * leaves it, the first load that succeeds stops the chain. Example: if the first two files
     * fail and the third loads, the flag goes 1, then 2 and stays 2, and BIOS_Status holds the
     * third load's result.
     */
    static void startEmulation()
    {
        vmu = new VMU(UserSettings.setting_enableAudio);
        // Stays -1 only when the HLE setting skips the search or loadBIOS itself returns -1; the
        // first failed load sets it to 0.
        int BIOS_Status = -1;

        // Try each known BIOS location in turn
        if(!UserSettings.setting_enableHLE)
        {
            try
            {
                BIOS_Status = vmu.loadBIOS(Environment.getExternalStorageDirectory() + "/VeMUlator/" + "VMU_BIOS.bin");
            }
            catch(IOException error)
            {
                // After this, the HLE check below depends on BIOSFlag reaching 8 rather than on
                // BIOS_Status.
                MainActivity.BIOSFlag = 1;
                BIOS_Status = 0;
            }
            try
            {
                // Runs only if the first load threw; each block below repeats this pattern with
                // the next flag value and path.
                if(MainActivity.BIOSFlag == 1)
                    BIOS_Status = vmu.loadBIOS(Environment.getExternalStorageDirectory() + "/VeMUlator/" + "DC - VMS BIOS (Full).bin");
            }
            catch(IOException error)
            {
                MainActivity.BIOSFlag = 2;
            }
            try
            {
                if(MainActivity.BIOSFlag == 2)
                    BIOS_Status = vmu.loadBIOS(Environment.getExternalStorageDirectory() + "/VeMUlator/" + "dc_vms_bios_full.bin");
            }
            catch(IOException error)
            {
                MainActivity.BIOSFlag = 3;
            }

            try
            {
                if(MainActivity.BIOSFlag == 3)
                    BIOS_Status = vmu.loadBIOS(Environment.getExternalStorageDirectory() + "/Download/" + "VMU_BIOS.bin");
            }
            catch(IOException error)
            {
                MainActivity.BIOSFlag = 4;
            }
            try
            {
                if(MainActivity.BIOSFlag == 4)
                    BIOS_Status = vmu.loadBIOS(Environment.getExternalStorageDirectory() + "/Download/" + "DC - VMS BIOS (Full).bin");
            }
            catch(IOException error)
            {
                MainActivity.BIOSFlag = 5;
            }
            try
            {
                if(MainActivity.BIOSFlag == 5)
                    BIOS_Status = vmu.loadBIOS(Environment.getExternalStorageDirectory() + "/Download/" + "dc_vms_bios_full.bin");
            }
            catch(IOException error)
            {
                MainActivity.BIOSFlag = 6;
            }

            try
            {
                if(MainActivity.BIOSFlag == 6)
                    BIOS_Status = vmu.loadBIOS(Environment.getExternalStorageDirectory() + "/Download/Dreamcast/" + "VMU_BIOS.bin");
            }
            catch(IOException error)
            {
                MainActivity.BIOSFlag = 7;
            }
            try
            {
                if(MainActivity.BIOSFlag == 7)
                    BIOS_Status = vmu.loadBIOS(Environment.getExternalStorageDirectory() + "/Download/Dreamcast/" + "DC - VMS BIOS (Full).bin");
            }
            catch(IOException error)
            {
                MainActivity.BIOSFlag = 8;
            }
        }

        // Reached with flag 8 after all eight loads fail, or with status -1 when the search was
        // skipped. Both cases mark the BIOS as absent and switch to HLE.
        if(MainActivity.BIOSFlag >= 8 || BIOS_Status == -1)
        {
            VMU.BIOSExists = false;
            IsHLE = true;
        }

        // Reset so the next call starts the chain from the first path again.
        MainActivity.BIOSFlag = 0;
        // The GPU is started before the CPU, using the screen color and widescreen settings.
        vmu.startGPU(UserSettings.setting_screenColor, UserSettings.setting_wideScreen);
        vmu.startCPU();
    }

    /**
     * Hides the action bar when the activity has one and sets the window to full screen;
     * exitFullScreen reverses both steps.
     */
    public void enterFullScreen()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
    public void exitFullScreen()
    {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.show();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void startMainActivity()
    {
        // A new MainActivity is started only if the existing one reports it was destroyed; the VMU
        // is halted and this activity finished either way.
        if(MainActivity.IsDestroyed)
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        VMU.halt();
        finish();
    }
}
