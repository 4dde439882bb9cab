package com.rallenix.edu.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the paper's name (extra "name") as its title; the question paper itself is not part of this code.
 */
public class UserExaminationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // "key" (exam) and "key2" (paper) name the paper; nothing here reads them yet.
        setTitle(getIntent().getStringExtra("name"));
    }
}
