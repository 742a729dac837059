/*
 * Shows one chat conversation at a time on a canvas and keeps one WrappedMessage per name in a
 * table, each made the first time that name is used. showHistory (or open) picks the conversation,
 * clears its pending mark and records where close() goes back to; paint and openInput read the
 * current conversation, so it must be set first. Text typed in the shared input box is added to
 * the conversation and passed to the client. A message for a conversation that is not on screen
 * marks it pending and shows a short alert; refresh later opens a pending conversation or asks for
 * a name.
 */
package app.chat;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

class ChatScreen extends Canvas implements CommandListener {
  private ChatClient midlet;
  private Font font;
  private WrappedMessage transcript;
  /** One conversation per person, by name. */
  private Hashtable transcripts = new Hashtable();
  /** Where close() returns. */
  private Displayable returnScreen;

  private Command writeCommand = new Command("Write",Command.SCREEN,1);
  private Command sendCommand = new Command("Send",Command.OK,1);

  private TextBox inputBox;

  private final static int WHITE = 0xffffff;


  ChatScreen(ChatClient midlet)
  {
    this.midlet = midlet;
    addCommand(midlet.backCommand);
    addCommand(writeCommand);
    setCommandListener(this);

    font = Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL);

    // One text box of up to 200 characters serves every conversation; openInput retitles and
    // empties it each time.
    inputBox = new TextBox("","",200,TextField.ANY);
    inputBox.addCommand(sendCommand);
    inputBox.addCommand(midlet.cancelCommand);
    inputBox.setCommandListener(this);
  }

  Font getFont()
  {
    return font;
  }

  void setTranscript(WrappedMessage transcript)
  {
    this.transcript = transcript;
  }

  public void paint(Graphics g)
  {
    g.setColor(WHITE);
    g.fillRect(g.getClipX(),g.getClipY(),g.getClipWidth(),g.getClipHeight());

    // content from bottom skipping one line for pane
    g.setFont(font);
    int lineHeight = g.getFont().getHeight();
    // Passing lineHeight as the start keeps the top line free, so the transcript fills from the
    // bottom up beneath the header drawn next.
    transcript.drawLines(g,lineHeight,getHeight(),lineHeight);

    // The header is drawn after the transcript so that it covers whatever reaches the top line.
    g.setColor(0xd0d0ff);
    g.fillRect(0,0,getWidth(),lineHeight);
    g.setColor(0);
    g.drawString("chat with "+transcript.name,getWidth()/2,0,Graphics.HCENTER | Graphics.TOP);
  }

  public void commandAction(Command c,Displayable s)
  {
    if (s == this) {
      if (c == writeCommand) {
        openInput();
      } else if (c == midlet.backCommand) {
        close();
      }
    }
    if (s == inputBox) {
      if (c == sendCommand) {
        String msg = inputBox.getString();
        // The text goes into the transcript before it is handed to the client, and the canvas is
        // shown again afterwards.
        transcript.addSelf(msg);
        midlet.sendPrivateMessage(transcript.name,msg);
        midlet.display.setCurrent(this);
      } else if (c == midlet.cancelCommand) {
        midlet.display.setCurrent(this);
      }
    }
  }


  public void keyPressed(int key)
  {
    int action = getGameAction(key);
    switch (action) {
    // The fire key works like the Write command.
    case Canvas.FIRE:
      openInput();
    }
  }

  /** The conversation with this person, made on first use. */
  private WrappedMessage getTranscript(String name)
  {
    WrappedMessage m = (WrappedMessage)transcripts.get(name);
    if (m == null) {
      // The canvas width at first use sets the wrap width for this conversation from then on.
      m = new WrappedMessage(name,font,getWidth());
      transcripts.put(name,m);
    }
    return m;
  }

  /** Shows the conversation with the input box open; close() returns to d. */
  void open(String name,String uid,Displayable d)
  {
    showHistory(name,d);
    openInput();
  }

  /** Shows the conversation; close() returns to d. */
  void showHistory(String name,Displayable d)
  {
    setTranscript(getTranscript(name));
    // Viewing a conversation counts as reading it, so its pending mark is cleared.
    transcript.pending = false;
    returnScreen = d;
    midlet.display.setCurrent(this);
  }

  void close()
  {
    midlet.display.setCurrent(returnScreen);
  }

  /** Opens a conversation with an unread message, or asks whom to write to. */
  void refresh()
  {
    Enumeration e = transcripts.elements();
    while (e.hasMoreElements()) {
      WrappedMessage m = (WrappedMessage)e.nextElement();
      if (m.pending) {
        // The screen showing now becomes the place close() returns to.
        showHistory(m.name,midlet.display.getCurrent());
        return;
      }
    }
    midlet.promptUsername(0,midlet.display.getCurrent());
  }

  void addMessage(String nick,String cmd,String text)
  {
    WrappedMessage m = getTranscript(nick);
    m.addOther(text);
    // A repaint is enough only when this conversation is the one on screen; otherwise it is marked
    // pending and a 1.5 second alert names the sender.
    if (m == transcript && midlet.display.getCurrent() == this) {
      repaint();
    } else {
      m.pending = true;
      Alert a = new Alert("Chats","Message from "+nick,null,AlertType.INFO);
      a.setTimeout(1500);
      midlet.showAlert(a,null);
    }
  }

  void addStatus(String nick,String text)
  {
    getTranscript(nick).addOther(text);
    // Status text repaints straight away and never marks the conversation pending.
    repaint();
  }

  /** Write is offered only while the server connects the chat. */
  void setConnected(boolean connected)
  {
    if (connected) {
      addCommand(writeCommand);
    } else {
      removeCommand(writeCommand);
    }
  }

  private void openInput()
  {
    // Uses the current conversation, so showHistory or setTranscript must have run before.
    inputBox.setTitle("to "+transcript.name);
    inputBox.setString("");
    midlet.display.setCurrent(inputBox);
  }

}
