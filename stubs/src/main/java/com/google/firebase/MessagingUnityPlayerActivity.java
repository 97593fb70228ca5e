package com.google.firebase;

import com.unity3d.player.UnityPlayerActivity;

/**
 * Stand-in for Firebase's Unity messaging activity: a plain Unity player activity.
 */
public class MessagingUnityPlayerActivity extends UnityPlayerActivity
{
}
