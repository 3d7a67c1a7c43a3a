package Ads;

import Ads.base.InterstitialAdHandle;
import Ads.base.InterstitialListener;

import common.GameThread;

import java.util.ArrayList;

/**
 * Keeps the registered interstitial handles and a load queue copied from them. Loads are requested
 * one handle at a time, starting at the front of the queue.
 */
public class InterstitialManager extends InterstitialListener
{
    /**
     * Both locks are static, so every instance of this class shares them. The lock order is
     * queueLock, then listLock; never take queueLock while holding listLock.
     */
    private static final Object listLock = new Object();
    private static final Object queueLock = new Object();

    private ArrayList<InterstitialAdHandle> ads = new ArrayList<>();
    /**
     * Null until the first refill. onCached empties it, so no further loads are requested once any
     * ad has cached.
     */
    private ArrayList<InterstitialAdHandle> queue = null;
    private boolean muted = false;

    // ------------------------------------------------------------------
    // loadNextInQueue — ask the front ad of the queue to load, dropping ads
    // whose load request is not issued
    // ------------------------------------------------------------------
    private void loadNextInQueue()
    {
        InterstitialAdHandle next = null;
        synchronized (queueLock)
        {
            if (queue != null && queue.size() > 0)
            {
                next = queue.get(0);
            }
        }
        if (next != null)
        {
            // False means no load was started: the ad was already loaded and has already reported
            // onCached, or the call threw. Each retry removes one entry, so recursion depth is
            // bounded by the queue size.
            boolean started = next.loadInterstitial(muted);
            if (!started)
            {
                removeFromQueue(next);
                loadNextInQueue();
            }
        }
    }

    // ------------------------------------------------------------------
    // refillQueue — build a fresh copy of ads for iteration
    // ------------------------------------------------------------------
    private void refillQueue()
    {
        // The caller must hold queueLock. The handles are copied in registration order.
        if (queue == null)
        {
            queue = new ArrayList<>();
        }
        else
        {
            queue.clear();
        }
        synchronized (listLock)
        {
            queue.addAll(ads);
        }
    }

    // ------------------------------------------------------------------
    // removeFromQueue — thread-safe removal
    // ------------------------------------------------------------------
    private void removeFromQueue(InterstitialAdHandle ad)
    {
        synchronized (queueLock)
        {
            try
            {
                if (queue != null && queue.size() > 0)
                {
                    queue.remove(ad);
                }
            }
            catch (Exception e)
            {
                // ignore
            }
        }
    }

    // ------------------------------------------------------------------
    // InterstitialListener callbacks
    // ------------------------------------------------------------------

    @Override
    public void onDismissed(InterstitialAdHandle ad)
    {
        // The next load starts before the dismissal is posted, and it uses the last stored mute
        // state.
        advanceLoadQueue(muted);
        final int adtype = ad.getInterstitialAdType();
        GameThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdManager.jniAdInterstitialDidDismiss(adtype);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onShown(InterstitialAdHandle ad)
    {
        final int adtype = ad.getInterstitialAdType();
        GameThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdManager.jniAdInterstitialDidShow(adtype);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onCached(InterstitialAdHandle ad)
    {
        // A cached ad ends the load chain. The next advance refills the queue from every
        // registered handle.
        synchronized (queueLock)
        {
            if (queue != null && queue.size() > 0)
            {
                queue.clear();
            }
        }
        final int adtype = ad.getInterstitialAdType();
        GameThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdManager.jniAdInterstitialDidCache(adtype);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onCacheFailed(InterstitialAdHandle ad)
    {
        // Drops the failed handle and tries the next one. When the queue is empty, nothing else is
        // loaded.
        removeFromQueue(ad);
        loadNextInQueue();
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /**
     * Register an interstitial ad handle with this manager.
     */
    public void addAd(InterstitialAdHandle handle)
    {
        if (handle == null)
        {
            return;
        }

        // The listener is set even when the handle is already registered. Duplicates are not added
        // a second time.
        handle.setInterstitialListener(this);
        synchronized (listLock)
        {
            if (!ads.contains(handle))
            {
                ads.add(handle);
            }
        }
    }

    /**
     * Returns true if at least one registered ad is cached and ready to show.
     */
    public boolean hasReadyAd()
    {
        synchronized (listLock)
        {
            if (ads.size() > 0)
            {
                for (InterstitialAdHandle ad : ads)
                {
                    if (ad.isInterstitialReady())
                    {
                        return true;
                    }
                }
            }
            else
            {
                return false;
            }
        }
        return false;
    }

    /**
     * Advance the load queue. Discards a stale front request and asks the
     * next ad in the queue to load, refilling the queue when it is empty.
     *
     * @param muted mute state used for the load request
     */
    public void advanceLoadQueue(boolean muted)
    {
        this.muted = muted;

        InterstitialAdHandle next = null;
        synchronized (queueLock)
        {
            // A front entry still inside its request window is left running, and nothing new is
            // loaded. Checking staleness also clears that handle's request time.
            if (queue != null && queue.size() > 0 && queue.get(0).isInterstitialRequestStale())
            {
                // discard stale front entry
                queue.remove(0);
                if (queue.size() > 0)
                {
                    next = queue.get(0);
                }
            }
            // Also reached when the stale entry was the last one, so the refill restarts from the
            // first handle.
            if (next == null && (queue == null || queue.isEmpty()))
            {
                // queue exhausted -- refill and try first
                refillQueue();
                if (queue != null && queue.size() > 0)
                {
                    next = queue.get(0);
                }
            }
        }
        if (next != null)
        {
            boolean started = next.loadInterstitial(muted);
            if (!started)
            {
                removeFromQueue(next);
                loadNextInQueue();
            }
        }
    }

    /**
     * Attempt to show an interstitial ad. Returns true if a cached ad was
     * found and its show call was issued; otherwise advances the load queue.
     */
    public boolean tryShowAd(boolean muted)
    {
        this.muted = muted;
        // Collect ready ads under the lock, then try them outside it
        ArrayList<InterstitialAdHandle> candidate = new ArrayList<>();
        synchronized (listLock)
        {
            for (InterstitialAdHandle ad : ads)
            {
                if (ad.isInterstitialReady())
                {
                    candidate.add(ad);
                }
            }
        }
        // Handles that report ready but refuse to show are skipped. When none shows, a load is
        // started so a later call can find a ready ad.
        if (candidate.size() > 0)
        {
            for (InterstitialAdHandle ad : candidate)
            {
                if (ad.showInterstitial(muted))
                {
                    return true;
                }
            }
        }
        advanceLoadQueue(this.muted);
        return false;
    }
}
