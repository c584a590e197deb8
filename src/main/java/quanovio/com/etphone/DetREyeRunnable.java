/*
 * Calls DetEImage on the shared data center for the AVINDEX_REYE slot in a loop, sleeping 10 ms
 * between calls, until the thread is interrupted.
 */
package quanovio.com.etphone;

import java.util.concurrent.TimeUnit;

public class DetREyeRunnable implements Runnable
{
    final PTURunnable.DataCenterMethods m_DataCenter;

    DetREyeRunnable(final PTURunnable.DataCenterMethods OneDataCenter)
    {
        m_DataCenter=OneDataCenter;
    }

    @Override
    public void run()
    {
        boolean bInterrupted=false;

        m_DataCenter.SaveThread(Thread.currentThread());

        while(!bInterrupted)
        {
            m_DataCenter.DetEImage(DataCenter.AVINDEX_REYE);

            try
            {
                TimeUnit.MILLISECONDS.sleep(10);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                bInterrupted = true;
            }
        }

        // Clears any interrupt status still set on the thread before run returns.
        Thread.interrupted();
    }
}
