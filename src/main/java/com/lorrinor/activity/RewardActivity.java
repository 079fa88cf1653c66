/*
 * Activity with no behaviour beyond what AppCompatActivity provides.
 */
package com.lorrinor.activity;

import androidx.appcompat.app.AppCompatActivity;

public class RewardActivity extends AppCompatActivity {
}
