/*
 * An app-compat activity that adds nothing of its own.
 */
package com.zendelix.skyline;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity  {
}
