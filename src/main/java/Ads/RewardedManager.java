/*
 * Runs a load waterfall over registered rewarded ad handles and relays each handle's events to the
 * game thread through AdManager. Handles are registered in ads. advanceLoadQueue copies them into
 * queue and asks the front one to load. When a handle cannot start, or its load fails, it is
 * removed and the next one is tried. Once any handle caches an ad, the queue is cleared, so the
 * waterfall stops until the next advance refills it. tryShowAd shows the first ready handle, and a
 * dismissal advances the queue again so a new ad is fetched.
 */
package Ads;

import Ads.base.RewardedAdHandle;
import Ads.base.RewardedListener;

import common.GameThread;

import java.util.ArrayList;

public class RewardedManager extends RewardedListener
{
    /**
     * Both locks are static, so every RewardedManager instance shares them. advanceLoadQueue holds
     * queueLock while refillQueue takes listLock, so code that nests them should keep that order.
     */
    private static final Object listLock = new Object();
    private static final Object queueLock = new Object();

    private ArrayList<RewardedAdHandle> ads = new ArrayList<>();
    /**
     * Null until the first advance. Its front entry is the handle whose load is in flight or that
     * is next to be asked.
     */
    private ArrayList<RewardedAdHandle> queue = null;
    /**
     * Last mute state passed to advanceLoadQueue or tryShowAd. onDismissed reuses it for the load
     * it starts.
     */
    private boolean muted = false;

    // ------------------------------------------------------------------
    // loadNextInQueue — asks the front ad of the queue to load.
    // Returns true if a load request was issued or is still pending.
    // ------------------------------------------------------------------
    private boolean loadNextInQueue()
    {
        RewardedAdHandle next = null;
        synchronized (queueLock)
        {
            if (queue != null && queue.size() > 0)
            {
                next = queue.get(0);
            }
        }
        if (next != null)
        {
            // loadRewarded returns true both when a request starts and when one is already in
            // flight, so true here means a load callback is still to come.
            boolean started = next.loadRewarded(muted);
            if (!started)
            {
                // already loaded or request failed -- try next in queue
                removeFromQueue(next);
                // Each retry first removes one entry, so the recursion ends after at most as many
                // calls as the queue has entries, returning false once the queue is empty.
                return loadNextInQueue();
            }
            return true;
        }
        return false;
    }

    // ------------------------------------------------------------------
    // refillQueue — build a fresh copy of ads for iteration
    // ------------------------------------------------------------------
    private void refillQueue()
    {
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
            // This is a snapshot, so handles added after this call are not queued until the next
            // refill.
            queue.addAll(ads);
        }
    }

    // ------------------------------------------------------------------
    // removeFromQueue — thread-safe removal
    // ------------------------------------------------------------------
    private void removeFromQueue(RewardedAdHandle ad)
    {
        synchronized (queueLock)
        {
            try
            {
                if (queue != null && queue.size() > 0)
                {
                    // Removes by object, so a handle that is no longer queued, for example after
                    // onCached cleared the queue, is simply not found.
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
    // RewardedListener callbacks
    // ------------------------------------------------------------------

    @Override
    public void onCompleted(RewardedAdHandle ad)
    {
        final int adtype = ad.getRewardedAdType();
        // Posted to GameThread so AdManager's native call runs on the game thread rather than on
        // the thread that delivered the event. Exceptions from it are swallowed.
        GameThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdManager.jniAdVideoCompleted(adtype);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onDismissed(RewardedAdHandle ad)
    {
        // Advancing before posting the dismissal starts fetching the next ad with the stored mute
        // state while the game handles the dismissal.
        advanceLoadQueue(muted);
        final int adtype = ad.getRewardedAdType();
        GameThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdManager.jniAdVideoDidDismiss(adtype);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onShown(RewardedAdHandle ad)
    {
        final int adtype = ad.getRewardedAdType();
        GameThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdManager.jniAdVideoDidShow(adtype);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onCached(RewardedAdHandle ad)
    {
        synchronized (queueLock)
        {
            if (queue != null && queue.size() > 0)
            {
                // Clearing ends the waterfall once one handle holds an ad. The next
                // advanceLoadQueue refills the queue from ads.
                queue.clear();
            }
        }
        final int adtype = ad.getRewardedAdType();
        GameThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdManager.jniAdVideoDidCache(adtype);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    @Override
    public void onCacheFailed(RewardedAdHandle ad)
    {
        removeFromQueue(ad);
        boolean tried = loadNextInQueue();
        // Failure reaches the game only when no remaining queued handle could be asked to load.
        // Otherwise the next handle's own callback decides the outcome.
        if (!tried)
        {
            GameThread.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        AdManager.jniAdVideoDidCacheFailed();
                    }
                    catch (Exception e)
                    {
                    }
                }
            });
        }
    }

    @Override
    public void onShowFailed(RewardedAdHandle ad)
    {
        final int adtype = ad.getRewardedAdType();
        GameThread.post(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    AdManager.jniAdVideoDidShowFailed(adtype);
                }
                catch (Exception e)
                {
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // Public API
    // ------------------------------------------------------------------

    /**
     * Register a rewarded ad handle with this manager.
     */
    public void addAd(RewardedAdHandle handle)
    {
        if (handle == null)
        {
            return;
        }

        // The listener is set even for a handle already registered. The duplicate check keeps each
        // handle in ads once, which lets removeFromQueue drop exactly the front entry.
        handle.setRewardedListener(this);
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
                for (RewardedAdHandle ad : ads)
                {
                    if (ad.isRewardedReady())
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
     * Reports a cache failure when no ad could start loading.
     *
     * @param muted mute state used for the load request
     */
    public void advanceLoadQueue(boolean muted)
    {
        this.muted = muted;
        RewardedAdHandle next = null;
        synchronized (queueLock)
        {
            if (queue != null && queue.size() > 0)
            {
                // A front handle whose request is not stale is left alone. next stays null, and
                // nothing new starts while its request runs.
                if (queue.get(0).isRewardedRequestStale())
                {
                    // isRewardedRequestStale zeroes the handle's request time when it reports
                    // stale, so the dropped handle starts a fresh request if it is asked again.
                    queue.remove(0);
                    // If the stale entry was the last one, the queue is left empty and this call
                    // loads nothing. The next call takes the refill branch.
                    if (queue.size() > 0)
                    {
                        next = queue.get(0);
                    }
                }
            }
            else
            {
                // queue is null or empty
                refillQueue();
                // The queue stays empty when no handle is registered, and then neither a load nor
                // a failure report happens.
                if (queue != null && queue.size() > 0)
                {
                    next = queue.get(0);
                }
            }
        }
        if (next != null)
        {
            // The load runs outside queueLock. The lock only guards picking the entry.
            boolean started = next.loadRewarded(muted);
            if (!started)
            {
                removeFromQueue(next);
                // This is the same waterfall as onCacheFailed: drop the handle that could not
                // start, try the rest, and report failure only when none could start.
                boolean tried = loadNextInQueue();
                if (!tried)
                {
                    GameThread.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                AdManager.jniAdVideoDidCacheFailed();
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Attempt to show a rewarded ad. Returns true if a cached ad was found
     * and its show call was issued.
     */
    public boolean tryShowAd(boolean muted)
    {
        // The mute state is stored even when no ad shows, so the load started after a later
        // dismissal uses it.
        this.muted = muted;
        // Collect ready ads under the lock, then try them outside it
        ArrayList<RewardedAdHandle> candidate = new ArrayList<>();
        synchronized (listLock)
        {
            for (RewardedAdHandle ad : ads)
            {
                if (ad.isRewardedReady())
                {
                    candidate.add(ad);
                }
            }
        }
        // Candidates are tried in registration order. A false return, such as AdMobAds refusing an
        // expired ad, moves on to the next.
        if (candidate.size() > 0)
        {
            for (RewardedAdHandle ad : candidate)
            {
                if (ad.showRewarded(muted))
                {
                    return true;
                }
            }
        }
        // A failed show starts no load here. The queue advances only through advanceLoadQueue or a
        // dismissal.
        return false;
    }
}
