package com.lorvino.badminton3d;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// A plain screen in place of the game's own 3D screen, which is not part of this code: it hosts a LAN
// room under a typed code, shows the room's events, and sends messages to guests or drops them.
public class MainActivity extends Activity implements LanHost.Events {
    EditText code, guest, message;
    Button host, send, drop, closeRoom;
    TextView log;
    private LanHost room;
    private int generation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        code = field(layout, "Room code", InputType.TYPE_CLASS_TEXT);
        host = button(layout, "Host room", view -> host());
        guest = field(layout, "Guest", InputType.TYPE_CLASS_NUMBER);
        message = field(layout, "Message", InputType.TYPE_CLASS_TEXT);
        send = button(layout, "Send", view -> {
            if (room != null) room.send(guestId(), message.getText().toString(), false);
        });
        drop = button(layout, "Drop guest", view -> {
            if (room != null) room.closeGuest(guestId());
        });
        closeRoom = button(layout, "Close room", view -> closeRoom());
        log = new TextView(this);
        layout.addView(log);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(layout);
        setContentView(scroll);
    }

    private EditText field(LinearLayout layout, String hint, int inputType) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setInputType(inputType);
        layout.addView(field);
        return field;
    }

    private Button button(LinearLayout layout, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        layout.addView(button);
        return button;
    }

    private void host() {
        closeRoom();
        room = new LanHost(getApplicationContext(), ++generation, this);
        room.code = code.getText().toString();
        new Thread(room::run, "Badminton room").start();
    }

    // Guest ids start at 1, so an empty or unreadable field names no guest.
    private int guestId() {
        try {
            return Integer.parseInt(guest.getText().toString());
        } catch (NumberFormatException empty) {
            return 0;
        }
    }

    private void closeRoom() {
        if (room != null) room.close();
    }

    // Events come from the room's threads; only those of the current room are shown.
    @Override
    public void emit(LanHost host, String type, int id, String text) {
        runOnUiThread(() -> {
            if (host.generation != generation) return;
            log.append(type + (id > 0 ? " " + id : "") + (text.isEmpty() ? "" : ": " + text) + "\n");
        });
    }

    @Override
    protected void onDestroy() {
        closeRoom();
        super.onDestroy();
    }
}
