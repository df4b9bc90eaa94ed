/*
 * Keeps the game board: six Axis columns of BarMover balls, created on axis ids 0–5, plus the bar
 * meshes, outline and sprites drawn around them. tryPlace puts a landing ball on the column for
 * its side, clears a top run of ballsToKnock same-kind balls, and also sweeps that kind from the
 * lower rows of axes 0–3. update eases the board rotation begun by scrollXTo or scrollYTo, updates
 * the columns, then clears any run left anywhere in a column. While a rotation animates, ready is
 * false and new rotations are ignored. setBackdrop must run before the first update.
 */
package demo;

import unnamed.BaseMesh;
import unnamed.Matrix4;
import unnamed.ParticleFactory;
import unnamed.Renderer3D;

public final class ColumnBoard {
   private GameScreen        game;
   private BarMover          backdrop;
   private BaseMesh    shapeBatch;
   private int[]                shapeIds;
   /**
    * Texture coordinates for the six bars, 8 (u,v) pairs each, one per bar vertex; setFrameUv
    * switches a bar between uvFull and uvHalf.
    */
   private final short[]        uvFull = { 15, 127, 15, 64, 0, 127, 0, 64, 15, 127, 15, 64, 0, 127, 0, 64 };
   private final short[]        uvHalf = { 0, 64, 1, 64, 0, 63, 1, 63, 0, 64, 1, 64, 0, 63, 1, 63 };
   /**
    * Passed to the backdrop on every update and returned as the same array by getBackdropOrigin,
    * so callers share the live values.
    */
   private float[]              backdropOrigin = { 0, 0, 0 };

   /**
    * Orientation after the last requested rotation; scrollMatrix trails it during the animation
    * and is the matrix draw uses for the bars.
    */
   private Matrix4       boardMatrix    = new Matrix4();
   private Matrix4       scrollMatrix   = new Matrix4();
   private Axis[]              columns;
   private ColorBarView        lineSprite;
   private ColorBarView        meterSprite;
   private FadeSprite          barSprite;

   /**
    * Six ball diameters, the y level given to barSprite.
    */
   private final float         rowHeight         = (GameScreen.ballRadius * 2f) * 6;
   /**
    * Seven ball diameters out from coreRadius, the x level of lineSprite; offsets uses the same
    * distance.
    */
   private final float         startX            = ((GameScreen.ballRadius * 2f) * 7) + GameScreen.coreRadius;
   private final float         bottomY           = -GameScreen.ballRadius;

   private int                 minColumnHeight;
   private int                 maxColumnHeight;
   /**
    * True when no rotation is animating; cleared by scrollXTo and scrollYTo, set again by update
    * once the step snaps to the target.
    */
   private boolean             ready             = true;

   /**
    * Degrees turned so far in the current animation on each axis; the targets hold the requested
    * angle.
    */
   private float               scrollX           = 0;
   private float               scrollY           = 0;
   private float               scrollXTarget     = 0;
   private float               scrollYTarget     = 0;

   private Matrix4       tiltMatrix        = new Matrix4();

   /**
    * Static, so every ColumnBoard shares it: reset fills it with -1 and popFront shifts it left.
    */
   private static int[]         slotOwners        = new int[8];
   private BaseMesh    outlineShape;
   private Matrix4       bgMatrix          = new Matrix4();
   /**
    * Four points on ±X and ±Y at coreRadius plus seven diameters.
    */
   public final static float[][] offsets           = { { GameScreen.coreRadius + (GameScreen.ballRadius * 2f * 7), 0, 0 },
         { -(GameScreen.coreRadius + (GameScreen.ballRadius * 2f * 7)), 0, 0 },
         { 0, GameScreen.coreRadius + (GameScreen.ballRadius * 2f * 7), 0 }, { 0, -(GameScreen.coreRadius + (GameScreen.ballRadius * 2f * 7)), 0 } };
   private short[]              backdropTex       = { 64, 95, 96, 96, 64, 64, 96, 64 };
   /**
    * Same values as the pattern the constructor gives lineSprite.
    */
   private static short[]       meterUv           = { 64, 32, 64, 96, 127, 32, 127, 96, 64, 32, 127, 32, 64, 96, 127, 96, 127, 96, 127, 32, 64, 96, 64, 32,
         127, 96, 64, 96, 127, 32, 64, 32 };
   private short[]              barUv             = { 0, 118, 31, 118, 0, 64, 31, 64 };

   /**
    * game must be set first because buildShapes reads game.textureA. The shapes and sprites must
    * exist before reset, which calls setFrameUv and setLevel on them.
    */
   public ColumnBoard(GameScreen game) {
      this.game = game;
      buildShapes();
      short[] pattern = { 64, 32, 64, 96, 127, 32, 127, 96, 64, 32, 127, 32, 64, 96, 127, 96, 127, 96, 127, 32, 64, 96, 64, 32, 127, 96, 64, 96, 127, 32, 64, 32 };
      this.lineSprite = new ColorBarView(game);
      this.lineSprite.init(startX, bottomY, pattern);
      this.meterSprite = new ColorBarView(game);
      this.meterSprite.init(0, bottomY, meterUv);
      this.barSprite = new FadeSprite(game);
      this.barSprite.init(0, rowHeight, barUv);
      this.buildOutline(GameScreen.ballRadius * 14, GameScreen.ballRadius);
      this.reset();
   }

   public final void reset() {
      boardMatrix.reset();
      scrollMatrix.reset();
      minColumnHeight = 0;
      maxColumnHeight = 0;
      ready = true;
      scrollX = 0;
      scrollY = 0;
      scrollXTarget = 0;
      scrollYTarget = 0;
      tiltMatrix.reset();
      bgMatrix.reset();

      // Because the array is static, resetting any instance clears the slots for all of them.
      for (int i = 0; i < slotOwners.length; i++) {
         slotOwners[i] = -1;
      }
      this.lineSprite.setLevel(startX, bottomY);
      this.meterSprite.setLevel(0, bottomY);
      this.barSprite.setLevel(0, rowHeight);
      for (int i = 0; i < 6; i++) {
         setFrameUv(i, true);
      }
      if (columns != null) {
         for (int i = 0; i < columns.length; i++) {
            columns[i] = null;
         }
         columns = null;
      }
      // Each column starts on the axis equal to its index. Rotations change getAxis, so findColumn
      // searches by axis id, not by array index.
      columns = new Axis[6];
      columns[0] = new Axis(this, 0, 0);
      columns[1] = new Axis(this, 1, 1);
      columns[2] = new Axis(this, 2, 2);
      columns[3] = new Axis(this, 3, 3);
      columns[4] = new Axis(this, 4, 4);
      columns[5] = new Axis(this, 5, 5);

   }

   public final void update(float delta, float[] cameraOrigin) {
      // Throws if setBackdrop has not been called yet.
      backdrop.update(0, cameraOrigin, backdropOrigin);
      float step = 0;
      // Moves half the remaining angle each frame. For a target of 90: 45, then 67.5, then 78.75;
      // the next half step is 5.625, which is below 10, so the step becomes 11.25 and lands
      // exactly on 90.
      if (scrollY != scrollYTarget) {
         step = (scrollYTarget - scrollY) / 2;
         if (Math.abs(step) < 10) {
            // close enough: snap to the target and accept the next rotation
            ready = true;
            step = scrollYTarget - scrollY;
         }
         scrollY += step;
         // scrollMatrix starts as the pre-rotation boardMatrix, so the sum of these steps brings
         // it to the new orientation.
         scrollMatrix.rotateX(step);
      }
      if (scrollX != scrollXTarget) {

         step = (scrollXTarget - scrollX) / 2;
         if (Math.abs(step) < 10) {
            // see above
            ready = true;
            step = scrollXTarget - scrollX;
         }
         scrollX += step;
         scrollMatrix.rotateZ(step);
      }
      for (int i = 0; i < columns.length; i++) {
         columns[i].updateAll(delta, cameraOrigin);
      }
      // Refreshes the cached min and max heights before the meter position is derived from them.
      layoutColumns();
      lineSprite.tick(startX);
      // Meter sits minColumnHeight diameters beyond coreRadius; with a minimum height of 3 it is
      // at 6·ballRadius + coreRadius.
      float meterX = (minColumnHeight * (GameScreen.ballRadius * 2f)) + GameScreen.coreRadius;
      meterSprite.tick(meterX);

      boolean found = false;
      for (int i = 0; i < 6; i++) {
         if (columns[i].getCount() > 0) {
            found = true;
            // Repeats on the same column until no run of ballsToKnock equal kinds remains, since a
            // removal can bring two matching groups together.
            while (found) {
               int start = 0;
               int runLength = 1;
               // The scan stops at the first kind change that ends a long enough run, so start and
               // runLength describe the lowest qualifying run; if no break happens, they describe
               // the run at the top.
               for (int j = 1; j < columns[i].getCount(); j++) {
                  if (columns[i].getItem(start).getKind() == columns[i].getItem(j).getKind()) {
                     runLength++;
                  } else if (runLength >= game.ballsToKnock) {
                     break;
                  } else {
                     start = j;
                     runLength = 1;
                  }
               }
               found = runLength >= game.ballsToKnock;
               if (found) {
                  this.meterSprite.setColors(ColorBarView.PALETTE[columns[i].getItem(start).getKind()], -1, 0.1f);
                  this.barSprite.setColors(ColorBarView.PALETTE[columns[i].getItem(start).getKind()], -1, 0.05f);
                  // Removes from the top of the run downward so the indices still to visit do not
                  // shift. After each removal, every item from start upward settles one step.
                  for (int j = start + runLength - 1; j >= start; j--) {
                     BarMover ball = columns[i].getItem(j);
                     columns[i].removeAt(j);
                     game.onBallLanded(ball);
                     for (int k = start; k < columns[i].getCount(); k++) {
                        columns[i].getItem(k).settle(1);
                     }
                  }

                  // Relays after each clearance so the next scan and the meter use the new
                  // heights.
                  layoutColumns();
                  meterX = (minColumnHeight * (GameScreen.ballRadius * 2f)) + GameScreen.coreRadius;
                  meterSprite.tick(meterX);

                  game.addCombo(runLength);
               }
            }

         }
      }
   }

   /**
    * Only rotates the columns while ready is true; scrollXTo and scrollYTo call it before clearing
    * ready for this reason.
    */
   private void applyMatrix(Matrix4 m) {
      if (!this.ready)
         return;
      for (int i = 0; i < 6; i++) {
         columns[i].rotate(m);
      }
   }

   public final boolean isReady() {
      return ready;
   }

   /**
    * Ignored while a rotation is animating. Order matters: applyMatrix runs while ready is still
    * true, then scrollMatrix takes the old orientation and boardMatrix the new one.
    */
   public final void scrollXTo(float degrees) {
      if (!ready)
         return;
      Matrix4 m = new Matrix4();
      m.rotateZ(degrees);
      applyMatrix(m);
      scrollXTarget = degrees;
      scrollX = 0;
      scrollMatrix.copyFrom(boardMatrix);
      boardMatrix.rotateZ(degrees);
      for (int i = 0; i < columns.length; i++) {
         // Columns on axes 4 and 5 are not spun; in buildShapes these indices hold the ±Z bars,
         // which a Z rotation leaves on their own line.
         if (columns[i].getAxis() != 5 && columns[i].getAxis() != 4) {
            columns[i].spinAllX(degrees);
         }
      }
      ready = false;
   }

   /**
    * Same sequence as scrollXTo, but about X, leaving out columns on axes 0 and 1, which
    * buildShapes uses for the ±X bars.
    */
   public final void scrollYTo(float degrees) {
      if (!ready)
         return;
      Matrix4 m = new Matrix4();
      m.rotateX(degrees);
      applyMatrix(m);

      scrollYTarget = degrees;
      scrollY = 0;
      scrollMatrix.copyFrom(boardMatrix);
      boardMatrix.rotateX(degrees);
      for (int i = 0; i < columns.length; i++) {
         if (columns[i].getAxis() != 1 && columns[i].getAxis() != 0) {
            columns[i].spinAllY(degrees);
         }
      }
      ready = false;
   }

   public final void draw(Renderer3D renderer) {
      game.textureA.setCompositeMode(3);
      game.textureA.setCullMode(2);
      // Outline uses bgMatrix, which only reset touches in this class; the texture modes are set
      // back to 0 and 1 after each mesh.
      renderer.renderScene(outlineShape, bgMatrix);
      game.textureA.setCullMode(0);
      game.textureA.setCompositeMode(1);

      game.textureA.setCompositeMode(2);
      game.textureA.setCullMode(2);
      renderer.renderScene(shapeBatch, scrollMatrix);
      game.textureA.setCullMode(0);
      game.textureA.setCompositeMode(1);

      // The sprites use textureB with both modes set to 2, and those modes are left in place when
      // draw returns.
      game.textureB.setCompositeMode(2);
      game.textureB.setCullMode(2);
      lineSprite.draw(renderer);
      meterSprite.draw(renderer);

      game.textureB.setCompositeMode(2);
      game.textureB.setCullMode(2);
   }

   /**
    * Positions the bar at the current minimum height, the same formula as the meter, and then
    * draws it.
    */
   public final void drawBar(Renderer3D renderer) {
      barSprite.tick(minColumnHeight * (GameScreen.ballRadius * 2f) + GameScreen.coreRadius);
      barSprite.draw(renderer);
   }

   /**
    * Returns false only when no run was cleared and the ball's column now holds more than
    * maxBallsPerAxis; otherwise true.
    */
   public final boolean tryPlace(BarMover ball) {
      boolean alarm = true;
      boolean save = false;
      // check if we need to clear that column
      Axis column = findColumn(ball.getSide());
      column.addItem(ball);
      int lastItem = column.getCount() - 1;
      // Counts equal kinds downward from the new top. With ballsToKnock 3, a column [1,2,2] plus a
      // kind-2 ball gives a run of 3; indices 3, 2 and 1 are removed.
      if (column.getCount() >= game.ballsToKnock) {
         int runLength = 1;
         for (int i = lastItem - 1; i >= 0; i--) {
            BarMover item = column.getItem(i);
            if (ball.getKind() == item.getKind()) {
               runLength++;
            } else {
               break;
            }
         }

         if (runLength >= game.ballsToKnock) {
            // GFX glow
            meterSprite.setColors(ColorBarView.PALETTE[ball.getKind()], -1, 0.05f);
            barSprite.setColors(ColorBarView.PALETTE[ball.getKind()], -1, 0.05f);
            for (int i = lastItem; i > lastItem - runLength; i--) {
               BarMover removed = column.getItem(i);
               column.removeAt(i);
               game.onBallLanded(removed);
            }
            // Sweeps the cleared kind from the bottom rows of axes 0–3, including the ball's own
            // column if its side is one of them.
            int kind = ball.getKind();
            int extra = 0;
            for (int i = 0; i < 4; i++) {
               column = findColumn(i);
               // Uses the minColumnHeight from the previous layout, capped by this column's count.
               int fastBottom = Math.min(minColumnHeight, column.getCount());
               // Walks downward so removing index j does not shift indices not yet checked; items
               // above j each settle one step.
               for (int j = (fastBottom - 1); j >= 0; j--) {
                  // for each match on the axis that are currently at the axis it was matched
                  // remove them immediately
                  BarMover item = column.getItem(j);
                  if (item.getKind() == kind) {
                     column.removeAt(j);
                     game.onBallLanded(item);
                     extra++;
                     for (int k = j; k < column.getCount(); k++) {
                        column.getItem(k).settle(1);
                     }
                  }
               }
            }
            // activate receives the height from before this clearance; the meter tick after
            // layoutColumns gets the new one.
            this.barSprite.activate(minColumnHeight * (GameScreen.ballRadius * 2f) + GameScreen.coreRadius);
            layoutColumns();
            meterSprite.tick(minColumnHeight * (GameScreen.ballRadius * 2f) + GameScreen.coreRadius);
            GameScreen.playSound(3);
            save = true;

            game.addCombo(runLength + extra);

         }

         // Sound 1 plays only when the column was still shorter than ballsToKnock.
         alarm = false;
      }

      if (alarm) {
         GameScreen.playSound(1);
      }
      // Looks the column up again because column was reassigned during the sweep.
      if (!save && findColumn(ball.getSide()).getCount() > game.maxBallsPerAxis) {
         return false;
      } else {
         return true;
      }

   }

   /**
    * Takes the bottom ball off each non-empty column on axes 0–3, counts it toward the combo, and
    * shifts slotOwners down by one; the last slot keeps its value.
    */
   public final void popFront(int group) {
      Axis column;
      int count;
      int popped = 0;
      for (int i = 0; i < 4; i++) {
         column = findColumn(i);
         count = column.getCount();
         if (count > 0) {
            popped++;
            BarMover item = column.getItem(0);
            int nums = count - 1;
            if (nums > 0) {
               // Settles every item above the bottom one before index 0 is removed.
               for (int j = count - 1; j > 0; j--) {
                  column.getItem(j).settle(1);
               }
            }
            column.removeAt(0);
            game.onBallLanded(item);
         }
      }
      game.addCombo(popped);
      for (int i = 0; i < slotOwners.length - 1; i++) {
         slotOwners[i] = slotOwners[i + 1];
      }
   }

   /**
    * Linear search by current axis id; returns null if no column is on that axis.
    */
   public final Axis findColumn(int axis) {
      for (int i = 0; i < columns.length; i++) {
         if (axis == columns[i].getAxis()) {
            return columns[i];
         }
      }
      return null;
   }

   private void layoutColumns() {
      // Starts at 1000 so the first counted column sets the minimum; only axes 0–3 are counted.
      minColumnHeight = 1000;
      maxColumnHeight = 0;
      for (int i = 0; i < columns.length; i++) {
         if (columns[i].getAxis() == 0 || columns[i].getAxis() == 1 || columns[i].getAxis() == 2 || columns[i].getAxis() == 3) {
            minColumnHeight = Math.min(minColumnHeight, columns[i].getCount());
            maxColumnHeight = Math.max(maxColumnHeight, columns[i].getCount());
         }
      }

      // At height 6 or 7 the line pulses from -1 toward -65536, faster at 7. The colors are set
      // only while both ends are still -1, so a pulse already running is not restarted every
      // frame. Any other height puts it back to -1 with rate 0.
      if (maxColumnHeight == 6) {
         if (this.lineSprite.getFromColor() == -1 && lineSprite.getToColor() == -1) {
            lineSprite.setColors(-1, -65536, 0.05f);
         }
      } else if (maxColumnHeight == 7) {
         if (this.lineSprite.getFromColor() == -1 && lineSprite.getToColor() == -1) {
            lineSprite.setColors(-1, -65536, 0.1f);
         }
      } else {
         lineSprite.setColors(-1, -1, 0.0f);
      }

   }

   private void buildShapes() {

      // one bar per axis direction, reaching 7 units outward from the ball radius
      float r = GameScreen.ballRadius;
      // Each array holds 8 vertices: pairs of points at distance r and r+7 along the bar's axis,
      // offset by ±1 in the other two directions.
      float[] pX = { r, -1, 0, r + 7, -1, 0,
            r, 1, 0, r + 7, 1, 0,
            r, 0, -1, r + 7, 0, -1,
            r, 0, 1, r + 7, 0, 1 };
      float[] nX = { -r, -1, 0, -r - 7, -1, 0,
            -r, 1, 0, -r - 7, 1, 0,
            -r, 0, -1, -r - 7, 0, -1,
            -r, 0, 1, -r - 7, 0, 1 };
      float[] pY = { 1, r, 0, 1, r + 7, 0,
            -1, r, 0, -1, r + 7, 0,
            0, r, 1, 0, r + 7, 1,
            0, r, -1, 0, r + 7, -1 };
      float[] nY = { 1, -r, 0, 1, -r - 7, 0,
            -1, -r, 0, -1, -r - 7, 0,
            0, -r, 1, 0, -r - 7, 1,
            0, -r, -1, 0, -r - 7, -1 };
      float[] pZ = { 1, 0, r, 1, 0, r + 7,
            -1, 0, r, -1, 0, r + 7,
            0, 1, r, 0, 1, r + 7,
            0, -1, r, 0, -1, r + 7 };
      float[] nZ = { 1, 0, -r, 1, 0, -r - 7,
            -1, 0, -r, -1, 0, -r - 7,
            0, 1, -r, 0, 1, -r - 7,
            0, -1, -r, 0, -1, -r - 7 };

      // Converts each coordinate to the short form the buffers take.
      short[] pXVertices = new short[24];
      for (int i = 0; i < pX.length; i++)
         pXVertices[i] = ParticleFactory.toFixed(pX[i]);
      short[] nXVertices = new short[24];
      for (int i = 0; i < nX.length; i++)
         nXVertices[i] = ParticleFactory.toFixed(nX[i]);
      short[] pYVertices = new short[24];
      for (int i = 0; i < pY.length; i++)
         pYVertices[i] = ParticleFactory.toFixed(pY[i]);
      short[] nYVertices = new short[24];
      for (int i = 0; i < nY.length; i++)
         nYVertices[i] = ParticleFactory.toFixed(nY[i]);
      short[] pZVertices = new short[24];
      for (int i = 0; i < pZ.length; i++)
         pZVertices[i] = ParticleFactory.toFixed(pZ[i]);
      short[] nZVertices = new short[24];
      for (int i = 0; i < nZ.length; i++)
         nZVertices[i] = ParticleFactory.toFixed(nZ[i]);

      // Bars are appended in the order +X, −X, +Y, −Y, +Z, −Z; shapeIds keeps the ids that
      // setFrameUv uses.
      shapeBatch = ParticleFactory.newBuffer(1, game.textureA, 48);
      shapeIds = new int[6];
      shapeIds[0] = shapeBatch.append(pXVertices, null, null, uvFull);
      shapeIds[1] = shapeBatch.append(nXVertices, null, null, uvFull);
      shapeIds[2] = shapeBatch.append(pYVertices, null, null, uvFull);
      shapeIds[3] = shapeBatch.append(nYVertices, null, null, uvFull);
      shapeIds[4] = shapeBatch.append(pZVertices, null, null, uvFull);
      shapeIds[5] = shapeBatch.append(nZVertices, null, null, uvFull);
   }

   /**
    * index must be 0–5, following the shapeIds order.
    */
   public final void setFrameUv(int index, boolean fullTexture) {
      short[] uv = null;
      if (fullTexture) {
         uv = uvFull;
      } else {
         uv = uvHalf;
      }
      shapeBatch.setTexCoordsAt(shapeIds[index], uv);
   }

   /**
    * Builds one quad at z = −ballRadius, spanning x from coreRadius−w to coreRadius+w and y from
    * −h to h, then copies it turned about Z into four quads in one indexed buffer.
    */
   private void buildOutline(float w, float h) {
      float[] coords = {
            // back
            -1 * w + GameScreen.coreRadius, -1 * h, -GameScreen.ballRadius, 1 * w + GameScreen.coreRadius, -1 * h, -GameScreen.ballRadius, -1 * w + GameScreen.coreRadius, 1 * h,
            -GameScreen.ballRadius, 1 * w + GameScreen.coreRadius, 1 * h,
            -GameScreen.ballRadius,
      };

      // 12 coords give 4 vertices; shifting left by 2 makes room for 48 values, four quads.
      short[] vertices = new short[(coords.length) << 2];
      for (int i = 0; i < coords.length; i++) {
         vertices[i] = ParticleFactory.toFixed(coords[i]);
      }
      // Maps (x,y,z) to (−y,x,z), a quarter turn. The cast is needed because unary minus on a
      // short gives an int.
      vertices[12] = (short) -ParticleFactory.toFixed(coords[1]);
      vertices[13] = ParticleFactory.toFixed(coords[0]);
      vertices[14] = ParticleFactory.toFixed(coords[2]);
      vertices[15] = (short) -ParticleFactory.toFixed(coords[4]);
      vertices[16] = ParticleFactory.toFixed(coords[3]);
      vertices[17] = ParticleFactory.toFixed(coords[5]);
      vertices[18] = (short) -ParticleFactory.toFixed(coords[7]);
      vertices[19] = ParticleFactory.toFixed(coords[6]);
      vertices[20] = ParticleFactory.toFixed(coords[8]);
      vertices[21] = (short) -ParticleFactory.toFixed(coords[10]);
      vertices[22] = ParticleFactory.toFixed(coords[9]);
      vertices[23] = ParticleFactory.toFixed(coords[11]);

      // left
      vertices[24] = (short) -ParticleFactory.toFixed(coords[0]);
      vertices[25] = (short) -ParticleFactory.toFixed(coords[1]);
      vertices[26] = ParticleFactory.toFixed(coords[2]);
      vertices[27] = (short) -ParticleFactory.toFixed(coords[3]);
      vertices[28] = (short) -ParticleFactory.toFixed(coords[4]);
      vertices[29] = ParticleFactory.toFixed(coords[5]);
      vertices[30] = (short) -ParticleFactory.toFixed(coords[6]);
      vertices[31] = (short) -ParticleFactory.toFixed(coords[7]);
      vertices[32] = ParticleFactory.toFixed(coords[8]);
      vertices[33] = (short) -ParticleFactory.toFixed(coords[9]);
      vertices[34] = (short) -ParticleFactory.toFixed(coords[10]);
      vertices[35] = ParticleFactory.toFixed(coords[11]);

      // right
      vertices[36] = ParticleFactory.toFixed(coords[1]);
      vertices[37] = (short) -ParticleFactory.toFixed(coords[0]);
      vertices[38] = ParticleFactory.toFixed(coords[2]);
      vertices[39] = ParticleFactory.toFixed(coords[4]);
      vertices[40] = (short) -ParticleFactory.toFixed(coords[3]);
      vertices[41] = ParticleFactory.toFixed(coords[5]);
      vertices[42] = ParticleFactory.toFixed(coords[7]);
      vertices[43] = (short) -ParticleFactory.toFixed(coords[6]);
      vertices[44] = ParticleFactory.toFixed(coords[8]);
      vertices[45] = ParticleFactory.toFixed(coords[10]);
      vertices[46] = (short) -ParticleFactory.toFixed(coords[9]);
      vertices[47] = ParticleFactory.toFixed(coords[11]);

      short[] uv = { 16, 64, // top-left
            16, 127, // bottom-left
            31, 64, // top-right
            31, 127 // bottom-right
      };
      // Repeats the 8 texture values once per quad, 32 in all.
      short[] uvs = new short[(uv.length) << 2];
      for (int i = 0; i < uvs.length; i += 8) {

         for (int j = 0; j < uv.length; j++) {
            uvs[i + j] = uv[j];
         }
      }
      outlineShape = ParticleFactory.newIndexedBuffer(vertices, null, null, uvs, 1, game.textureA);

   }

   /**
    * Sets the given particle up as the backdrop sharing backdropOrigin; update needs this first.
    */
   public final void setBackdrop(BarMover particle) {
      this.backdrop = particle;
      this.backdrop.reset(-1, -1, GameScreen.coreRadius);
      this.backdrop.setActive(true);
      this.backdrop.attach(true, null);
      this.backdrop.setPattern(backdropTex);
      this.backdrop.update(0, null, backdropOrigin);
   }

   public final float[] getBackdropOrigin() {
      return backdropOrigin;
   }
}
