package com.rallenix.edu.activity;

/**
 * Shows the paper's name (extra "name") as its title, as UserExaminationActivity does; the result
 * sheet itself is not part of this code.
 */
public class UserExaminationResultActivity extends UserExaminationActivity {
}
