package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rallenix.edu.R;

/**
 * Where signed-in screens send a user who is signed out. It only says so; signing in is not part
 * of this code.
 */
public class OutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_out);
    }
}
