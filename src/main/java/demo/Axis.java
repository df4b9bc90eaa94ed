/*
 * Keeps an ordered stack of BarMover items extending outward from a ColumnBoard's core along one
 * of six signed axes. The axis is stored both as a code from 0 to 5 and as a unit normal; rotate
 * turns the normal and snaps the code to the nearest axis. addItem uses that code to place each
 * new item just beyond the existing stack, then restarts the slide on every item. The owner's
 * frame is told when the stack goes from empty to one item and back to empty.
 */
package demo;

import java.util.Vector;

import unnamed.Matrix4;
import unnamed.Vector3;

public final class Axis {
  private ColumnBoard owner;
  private int axis;
  private Vector3 normal = new Vector3();
  private int id;
  private Vector items = new Vector();

  /**
   * Codes 0 to 5 map to x+, x-, y+, y-, z+ and z-, matching toString; any other code leaves the
   * normal at zero.
   */
  public Axis(ColumnBoard columnBoard, int axis, int id) {
this.owner = columnBoard;
this.axis = axis;
this.id = id;
switch (this.axis) {
  case 0:
normal.set(1.0F, 0.0F, 0.0F);
break;
  case 1:
normal.set(-1.0F, 0.0F, 0.0F);
break;
  case 2:
normal.set(0.0F, 1.0F, 0.0F);
break;
  case 3:
normal.set(0.0F, -1.0F, 0.0F);
break;
  case 4:
normal.set(0.0F, 0.0F, 1.0F);
break;
  case 5:
normal.set(0.0F, 0.0F, -1.0F);
break;
}
}

  public final void removeAt(int index) {
this.items.removeElementAt(index);
if (this.items.size() == 0) {
// Emptying the stack passes true to setFrameUv, while addItem passes false when the first item
// arrives.
this.owner.setFrameUv(this.id, true);
}
}

  public final BarMover getItem(int index) {
return (BarMover) this.items.elementAt(index);
}
  public final int getCount() {
return this.items.size();
}
  public final void rotate(Matrix4 mt) {
this.normal.transform(mt);

// Checks x, then y, then z, and picks the first component whose magnitude exceeds 0.5. A normal at
// 45 degrees between x+ and y+ has about 0.707 in each, so it becomes 0. If no component passes,
// the code is -1 and addItem then places items at the origin.
if (this.normal.getX() > 0.5) {
this.axis = 0;
}
else if (this.normal.getX() < -0.5) {
this.axis = 1;
}
else if (this.normal.getY() > 0.5) {
this.axis = 2;
}
else if (this.normal.getY() < -0.5) {
this.axis = 3;
}
else if (this.normal.getZ() > 0.5) {
this.axis = 4;
}
else if (this.normal.getZ() < -0.5) {
this.axis = 5;
}
else {
this.axis = -1;
}
}
  public final String toString() {
String str = "";
if (this.axis == 0) {
str = "x+";
}
else if (this.axis == 1) {
str = "x-";
}
else if (this.axis == 2) {
str = "y+";
}
else if (this.axis == 3) {
str = "y-";
}
else if (this.axis == 4) {
str = "z+";
}
else if (this.axis == 5) {
str = "z-";
}
return new StringBuffer().append("axis:").append(str).append("  id:").append(this.id).toString();
}
  public final int getAxis() {
return this.axis;
}
  public final float getLength() {
// For example, with coreRadius 3, ballRadius 1 and two items this gives 3 + 1 + 4 = 8, which is
// the centre position for the next item.
return GameScreen.coreRadius + GameScreen.ballRadius + this.items.size() * (GameScreen.ballRadius * 2.0F);
}
  public final void updateAll(float dt, float[] cameraOrigin) {
for (int i = 0; i < this.items.size(); i++) {
BarMover t = (BarMover) this.items.elementAt(i);
t.update(dt, cameraOrigin, null);
}
}
  public final void spinAllX(float degrees) {
for (int i = 0; i < this.items.size(); i++) {
BarMover t = (BarMover) this.items.elementAt(i);
t.spinX(degrees);
}
}
  public final void spinAllY(float degrees) {
for (int i = 0; i < this.items.size(); i++) {
BarMover t = (BarMover) this.items.elementAt(i);
t.spinY(degrees);
}
}
  public final void addItem(BarMover t) {
// The length is read before the new item is added, so the item lands directly after the n items
// already in the stack.
float f1 = 0, f2 = 0, f3 = 0;
if (this.axis == 0) {
f1 = this.getLength();
}
else if (this.axis == 1) {
f1 = -this.getLength();
}
else if (this.axis == 2) {
f2 = this.getLength();
}
else if (this.axis == 3) {
f2 = -this.getLength();
}
else if (this.axis == 4) {
f3 = this.getLength();
}
else if (this.axis == 5) {
f3 = -this.getLength();
}
t.setTranslation(f1, f2, f3);
t.attach(true, this);
this.items.addElement(t);

float f = 0;

// The newest item, at index size-1, gets a step of ballRadius/4 and the oldest gets
// ballRadius/(3+size). With two items the total is r/4 + r/5 = 0.45r.
for (int i = this.items.size() - 1; i >= 0; i--) {
f += GameScreen.ballRadius / (3 + this.items.size() - i);
}

// Walking from newest to oldest, each item receives its own step and the total still remaining.
// With two items the newest gets (r/4, 0.45r) and the oldest gets (r/5, r/5).
for (int i = this.items.size() - 1; i >= 0; i--) {
float f4 = GameScreen.ballRadius / (3 + this.items.size() - i);
BarMover t2 = (BarMover) this.items.elementAt(i);
t2.beginSlide(f4, f);
f -= f4;
}
if (this.items.size() == 1) {
this.owner.setFrameUv(this.id, false);
}
}
}
