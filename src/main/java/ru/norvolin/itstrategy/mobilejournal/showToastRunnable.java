/*
 * Runnable that shows its fixed text as a short toast, using the activity's static instance as the
 * context.
 */
package ru.norvolin.itstrategy.mobilejournal;

import android.widget.Toast;

/** Shows a toast with the given text; ESchoolApp.showToast posts it to the UI thread. */
public class showToastRunnable implements Runnable
{
    private final String text;

    public showToastRunnable(String text)
    {
        this.text = text;
    }

    @Override
    public void run()
    {
        try
        {
            // Exceptions are printed here and never thrown to the thread that posted this.
            Toast.makeText(ESchoolApp.m_instance, text, Toast.LENGTH_SHORT).show();
        }
        catch(Exception e){System.out.println("Exception: " + e.toString());}
    }
}
