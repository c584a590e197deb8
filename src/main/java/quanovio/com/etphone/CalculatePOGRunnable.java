/*
 * Calls CalculatePOG on the shared data center in a loop, pausing 5 ms between calls, until an
 * interrupt ends a sleep.
 */
package quanovio.com.etphone;

import java.util.concurrent.TimeUnit;

public class CalculatePOGRunnable implements Runnable
{
    final PTURunnable.DataCenterMethods m_DataCenter;

    CalculatePOGRunnable(final PTURunnable.DataCenterMethods OneDataCenter)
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
            m_DataCenter.CalculatePOG();

            try
            {
                TimeUnit.MILLISECONDS.sleep(5);
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
                // An interrupt that arrives during CalculatePOG stays pending, so the next sleep
                // throws at once and the loop ends here.
                bInterrupted = true;
            }
        }

        Thread.interrupted();
    }
}
