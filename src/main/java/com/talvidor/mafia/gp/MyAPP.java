/*
 * Launcher activity whose only work on creation is to ask Android to start MessageService.
 */
package com.talvidor.mafia.gp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class MyAPP extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startService(new Intent(this, MessageService.class));
	}
}
