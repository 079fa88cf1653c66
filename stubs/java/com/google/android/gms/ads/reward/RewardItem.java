// Stand-in for AdMob's RewardItem (legacy rewarded video API): the reward's type and amount.
package com.google.android.gms.ads.reward;

public interface RewardItem {
    String getType();

    int getAmount();
}
