/**
 * Simulates one car in fixed point with 12 fractional bits (4096 is 1.0): tyre, drag and drive
 * forces, heading, suspension over track planes, wall and car collisions, skid trails and lap
 * counting. Each frame, update(dt) reads the heading from the sine and cosine tables and splits
 * velocity into forward and lateral parts. It picks applyRollingForces below a forward speed of
 * 16384 or computeForces above it, then integrates, and ends in beginFrame, which stores the
 * position step and clears the force accumulators. tick(dt) then applies that step, pushes the
 * body out of walls, settles the wheels on the track and advances lap progress, so update must
 * precede tick. initialize allocates the arrays and must run first, and car-to-car contact goes
 * through collideWith, whose separating-axis test hands its result to the response code through
 * static fields shared by all cars.
 */
public final class Car {

   /**
    * Cornering stiffness per axle in fixed point (-7.5 front, about -7.8 rear); applyLateralForces
    * multiplies it by the axle's slip, so the raw force has the opposite sign of the slip.
    */
   int gripFront = -30720;
   int gripRear = -31948;
   /**
    * Quadratic drag coefficient (10.0); the drag terms multiply it by the speed and again by the
    * absolute speed, so this part grows with the square of speed while keeping the speed's sign.
    */
   int airDrag = 40960;
   /**
    * Clamp on each axle's raw lateral force before it is scaled by load; 8192 is 2.0, so slip
    * beyond the point where grip times slip reaches 2.0 adds no more force.
    */
   int lateralLimit = 8192;
   /**
    * Linear drag coefficient (30.0), applied directly to forward and lateral speed in the drag
    * terms.
    */
   int rollingResistance = 122880;
   // heading in fixed-point radians (12 fractional bits); 25734 is a full turn
   int angle;
   /**
    * Turn rate, added to angle as angularVelocity times dt in each gripping step and then decayed
    * by 4000/4096 in integrate.
    */
   int angularVelocity;
   /**
    * Lever arm of the front lateral force in the yaw momentum; rearWeight plays the same role for
    * the rear, and initialize sums both into totalWeight.
    */
   int frontWeight;
   float lightHeight;
   int lightWidthFactor;
   int lightLengthFactor;
   int brake;
   int rearWeight;
   int model;
   /**
    * Collision scratch shared by all cars: checkOverlap resets overlap and each axis test may
    * shrink it, collNx and collNz hold the matching unit normal, and resolveCollision and
    * applyCollisionSpin read them right after.
    */
   static int overlap;
   static int collNx;
   static int collNz;
   int damping;
   /**
    * Squared distance to the track point after trackIndex, refreshed at the end of
    * updateCheckpoints.
    */
   long distToTarget;
   /**
    * Index of the track point just past the nearest one; updateCheckpoints moves it and keeps the
    * former value in startTarget.
    */
   int trackIndex;
   /**
    * Position step set from velocity and dt in beginFrame and added to the position in tick.
    */
   long stepX;
   long stepZ;
   int color;
   int skidTimer;
   boolean trailing;
   int finishPlace;
   float cosHeading;
   float sinHeading;
   float worldX;
   float worldY;
   float worldZ;
   /**
    * Longitudinal force summed over the frame from drive and drag; integrate divides it by mass
    * and beginFrame clears it.
    */
   long forceSum;
   /**
    * Sideways force for the frame: integrate turns it into sideways acceleration, and
    * updateSkidState compares its magnitude with the skid thresholds.
    */
   long torqueSum;
   /**
    * Keeps the skid trail switched on while set; autoDrive sets it and initialize clears it.
    */
   boolean forceSkid;
   /**
    * Unit heading vector set in update, dirX the sine and dirZ the cosine of angle.
    */
   int dirX;
   int dirZ;
   long lateralForceFront;
   long lateralForceRear;
   /**
    * wheelsOnGround times 1024, so four grounded wheels give 4096 (1.0); it is the load factor for
    * the lateral and drive forces.
    */
   int groundContact;
   int groundLevel;
   int halfLength;
   int halfWidth;
   /**
    * Ground height under each wheel from its track plane, written by updateWheelSurfaces.
    */
   int[] groundHeight;
   int yawInertia;
   int invYawInertia;
   int maxLap;
   int lap = 0;
   /**
    * Net count of forward passes over track index 0 minus backward ones, kept by
    * updateCheckpoints.
    */
   int zeroCrossings;
   /**
    * Trail segment that currently follows the wheels; updateTrail advances it and
    * updateWheelSurfaces writes the live wheel points into it.
    */
   int trailHead;
   int[] trailPhase;
   int trailTimer;
   int length;
   int mass;
   /**
    * 2^24 divided by mass, so a force times invMass shifted right by 12 is the force over mass
    * times 4096; for mass 6144000 the division truncates to 2.
    */
   int invMass;
   static int projMaxA;
   static int projMaxB;
   int trailLength;
   /**
    * Forward speed above which integrate clamps forwardSpeed and scales the velocity by 3891/4096.
    */
   int speedLimit;
   /**
    * Upper bound that the force methods clamp throttle to before using it.
    */
   int throttleCap;
   static int projMinA;
   static int projMinB;
   int contactCount;
   /**
    * Per wheel, 1 when the wheel was below the ground on the last surface pass and 0 otherwise.
    */
   int[] grounded;
   int wheelsOnGround;
   int playerRank;
   /**
    * Previous value of trackIndex, used together with it to detect crossings of index 0 and of the
    * start line.
    */
   int startTarget;
   int handbrake;
   /**
    * Squared speed from velX and velZ, set in beginFrame and used by the wall stop and spark
    * thresholds and by the skid start test.
    */
   long speedSq;
   boolean trailReset;
   int steer;
   int throttle;
   int spinTimer;
   /**
    * Yaw torque summed from the axle forces in applyLateralForces; integrate scales it by
    * invYawInertia into angular velocity, and beginFrame clears it.
    */
   long yawMomentum;
   /**
    * Unit normal of the plane through the wheel heights, set at the end of updateWheelSurfaces.
    */
   int normalVecX;
   int normalVecY;
   int normalVecZ;
   /**
    * Velocity component along the heading; lateralSpeed is the component across it. Both are set
    * in update, and integrate also changes forwardSpeed.
    */
   long forwardSpeed;
   long lateralSpeed;
   int[] bodyCorners;
   /**
    * Collision impulse, added by resolveCollision on the other car, read only by the gripping
    * branch of integrate and cleared in beginFrame.
    */
   int pushX;
   int pushZ;
   int wheelBase;
   int trackWidth;
   int posX;
   int posY;
   int posZ;
   long velX;
   long velZ;
   /**
    * One color per wheel per trail segment, so four entries per segment.
    */
   int[] trailColors;
   /**
    * Trail segments of 12 ints each: x, ground height and z for each of the four wheels.
    */
   int[] trailPoints;
   /**
    * Vertical force per wheel for the frame: gravity of -mass * 10 from the force methods plus the
    * ground push from updateWheelSurfaces. integrate turns it into slipRates and beginFrame clears
    * it.
    */
   long[] slipAccum;
   /**
    * Positions of wheels 0 and 1 before this update, kept so emitSmoke can place smoke between the
    * old and new points.
    */
   int prevX0;
   int prevZ0;
   int prevX1;
   int prevZ1;
   /**
    * Wheel offsets in body space as x,z pairs; computeCorners rotates them into wheelPoints.
    */
   int[] localWheels;
   /**
    * Last track segment found under each wheel, used as the centre of the next windowed search.
    */
   int[] wheelSegment;
   /**
    * Vertical speed per wheel; beginFrame adds it, times dt, to the suspension heights.
    */
   int[] slipRates;
   int[] wheelPoints;
   /**
    * Current height of each wheel, snapped up to the ground whenever it sinks below it.
    */
   int[] suspension;
   int totalWeight;
   int width;
   /**
    * World x,z pairs of the four body corners: bodyCorners rotated by angle and offset by the
    * position.
    */
   int[] corners;
   int gear;
   int springRate;
   int springDamping;
   int handling;

   public Car() {
   }

   /**
    * Places smoke at wheels 0 and 1 when they touch ground, frac/4096 of the way from the current
    * wheel point back to the point before this update; frac 2048 gives the midpoint. Positions
    * become world floats by multiplying by 1/4096, and the smoke sits 0.1 above the ground. Below
    * a forward speed of 4096 (1.0) it also fills smokeTint with two vectors that are negations of
    * each other in x and z, each with a y of 1.
    */
   final void emitSmoke(int frac) {
      if(this.grounded[0] != 0) {
         int offsetX = (this.prevX0 - this.wheelPoints[0]) * frac >> 12;
         int offsetZ = (this.prevZ0 - this.wheelPoints[1]) * frac >> 12;
         RacingCanvas.instance.spawnSmoke((float)(this.wheelPoints[0] + offsetX) * 0.00024414062F,
            (float)this.groundHeight[0] * 0.00024414062F + 0.1F,
            (float)(this.wheelPoints[1] + offsetZ) * 0.00024414062F, 0);
      }

      if(this.grounded[1] != 0) {
         int offsetX = (this.prevX1 - this.wheelPoints[2]) * frac >> 12;
         int offsetZ = (this.prevZ1 - this.wheelPoints[3]) * frac >> 12;
         RacingCanvas.instance.spawnSmoke((float)(this.wheelPoints[2] + offsetX) * 0.00024414062F,
            (float)this.groundHeight[1] * 0.00024414062F + 0.1F,
            (float)(this.wheelPoints[3] + offsetZ) * 0.00024414062F, 1);
      }

      // Cleared on every call, so the fade holds only while the car stays below a forward speed of
      // 4096.
      RacingCanvas.instance.smokeFade = false;
      if(this.forwardSpeed < 4096L) {
         RacingCanvas.instance.smokeFade = true;
         float[] tint = RacingCanvas.instance.smokeTint;
         tint[0] = -this.sinHeading * 2.0F;
         tint[1] = 1.0F;
         tint[2] = this.cosHeading * 2.0F;
         tint[3] = this.sinHeading * 2.0F;
         tint[4] = 1.0F;
         tint[5] = -this.cosHeading * 2.0F;
      }
   }

   /**
    * Forms the slip inputs for the gripping model and passes them to the lateral step and then to
    * the longitudinal step, which reads the axle forces the lateral step just stored. yawTerm is
    * totalWeight times angularVelocity, halved, so with the default weights of 4096 each it equals
    * angularVelocity.
    */
   private void computeForces() {
      this.groundContact = this.wheelsOnGround * 1024;
      long yawTerm = this.totalWeight * this.angularVelocity >> 12 >> 1;
      int yawSlip = 0;
      int sideSlip = 0;
      // Clamped speed used as the divisor: magnitudes under 409 become 0, magnitudes from 409 to
      // 8191 become 8192, and 8192 or more are kept. For example, a forwardSpeed of 2000 or -2000
      // gives 8192.
      long clampedSpeed = this.forwardSpeed;
      if(Math.abs(this.forwardSpeed) < 8192L && Math.abs(this.forwardSpeed) > 16L) {
         clampedSpeed = 8192L;
      }

      if(Math.abs(this.forwardSpeed) < 409L) {
         clampedSpeed = 0L;
      }

      // Slip ratios are only formed once the divisor is above 4096 (1.0), which keeps
      // MathUtil.div away from near-zero divisors.
      if(Math.abs(clampedSpeed) > 4096) {
         yawSlip = MathUtil.div((int)yawTerm, (int)Math.abs(clampedSpeed));
      }

      if(Math.abs(this.forwardSpeed) > 4096) {
         sideSlip = MathUtil.div((int)this.lateralSpeed, (int)Math.abs(clampedSpeed));
      }

      this.applyLateralForces(sideSlip, yawSlip);
      this.applyLongitudinalForces(this.groundContact, this.lateralForceFront, this.lateralForceRear);
   }

   /**
    * Turns front and rear slip into clamped axle forces, stores them for the longitudinal step and
    * adds their yaw moment. Example with four wheels down and mass 6144000: load is 30720000, and
    * a front slip of 1024 (0.25) gives a raw force of -7680, inside the ±8192 clamp, so the front
    * force is -57600000.
    */
   private void applyLateralForces(int sideSlip, int yawSlip) {
      // Front slip includes the steering angle and rear slip does not, so only the front axle
      // responds to steering. The rotation term is added at the front and subtracted at the rear.
      int frontSlip = sideSlip + yawSlip - this.steer;
      int rearSlip = sideSlip - yawSlip;
      // The axle load scales with the wheels on the ground through groundContact, which is
      // wheelsOnGround * 1024. With all four wheels down, groundContact is 4096 (1.0) and load is
      // mass * 5.
      long load = (long)(this.mass * 5) * this.groundContact >> 12;
      long frontRaw = (long)this.gripFront * frontSlip >> 12;
      long frontClamped = Math.max(-this.lateralLimit, Math.min(this.lateralLimit, frontRaw));
      long frontForce = frontClamped * load >> 12;
      long rearRaw = (long)this.gripRear * rearSlip >> 12;
      long rearClamped = Math.max(-this.lateralLimit, Math.min(this.lateralLimit, rearRaw));
      long rearForce = rearClamped * load >> 12;
      this.lateralForceFront = frontForce;
      this.lateralForceRear = rearForce;
      // With both weights at 4096 this adds the front force minus the rear force, so equal forces
      // on the two axles cancel in yaw.
      this.yawMomentum += (this.frontWeight * frontForce >> 12) - (this.rearWeight * rearForce >> 12);
   }

   /**
    * Adds drive and drag along the heading to forceSum, adds the sideways forces to torqueSum and
    * pushes gravity into each wheel's slipAccum. A positive brake replaces throttle with its
    * negative, and the handbrake halves the drive. Throttle is clamped in the field itself, so the
    * cap lasts past this call.
    */
   private void applyLongitudinalForces(int load, long frontForce, long rearForce) {
      if(this.throttle > this.throttleCap) {
         this.throttle = this.throttleCap;
      }

      int power = this.throttle;
      if(this.brake > 0) {
         power = -this.brake;
      }

      // Drive scales with load, so with two wheels down (load 2048) it is half of the four-wheel
      // value.
      long drive = 100 * (power * load >> 12);
      if(this.handbrake != 0) {
         drive >>= 1;
      }

      // Drag is a linear plus a quadratic term, negated so it opposes the speed's sign. For a
      // forwardSpeed of 40960 (10.0) the terms are 1228800 and 4096000, giving -5324800.
      long forwardDrag = -((this.rollingResistance * this.forwardSpeed >> 12) + ((this.airDrag * this.forwardSpeed >> 12) * Math.abs(this.forwardSpeed) >> 12));
      long sideDrag = -((this.rollingResistance * this.lateralSpeed >> 12) + ((this.airDrag * this.lateralSpeed >> 12) * Math.abs(this.lateralSpeed) >> 12));
      this.forceSum += drive + forwardDrag;

      // Each wheel gets -mass * 10 of gravity per frame; updateWheelSurfaces adds the ground push
      // against it.
      for(int wheel = 0; wheel < 4; ++wheel) {
         this.slipAccum[wheel] += (long)(-(this.mass * 10));
      }

      // 234683 / 2^24 turns the fixed-point radians into a degree index
      int degrees = (int)(this.steer * 234683L >> 24);
      if(degrees < 0) {
         degrees += 360;
      }

      if(degrees > 360) {
         degrees -= 360;
      }

      // Only the front force is projected through the cosine of the steering angle before it joins
      // the rear force and the sideways drag in the sideways total.
      this.torqueSum += (MathUtil.cosFixed[degrees] * frontForce >> 12) + rearForce + sideDrag;
   }

   /**
    * Low-speed model that update uses below a forward speed of 16384: drive and drag act along the
    * heading, no tyre forces are formed, and steering turns the heading directly as if the car
    * rolled on a circle. integrate then points the velocity along the new heading.
    */
   private void applyRollingForces(int dt) {
      if(this.throttle > this.throttleCap) {
         this.throttle = this.throttleCap;
      }

      int power = this.throttle;
      if(this.brake > 0) {
         power = -this.brake;
      }

      // Unlike the gripping path, drive here is not multiplied by the ground contact, so it acts
      // even with no wheels down.
      long drive = 100 * power;
      long forwardDrag = -((this.rollingResistance * this.forwardSpeed >> 12) + ((this.airDrag * this.forwardSpeed >> 12) * Math.abs(this.forwardSpeed) >> 12));
      this.forceSum += drive + forwardDrag;
      long[] slip = this.slipAccum;
      int weight = -this.mass * 10;
      slip[0] += (long)weight;
      slip[1] += (long)weight;
      slip[2] += (long)weight;
      slip[3] += (long)weight;
      if(this.steer != 0) {
         // lever is one and a half halfLength; a halfLength of 6144 gives 9216.
         int lever = this.halfLength * 3 >> 1;
         // Negative steering angles are brought into range by adding 360 degrees.
         int degrees = (int)(this.steer * 234683L >> 24);
         if(degrees < 0) {
            degrees += 360;
         }

         int sin = MathUtil.sinFixed[degrees];
         int radius = 1;
         // A steer of under a degree has a sine of zero in the table and turns nothing.
         if(sin == 0) {
            return;
         }

         if(lever != 0) {
            // The turning radius is lever / sin(steer) in fixed point.
            radius = (int)(((long)lever << 12) / sin);
         }

         // The angle step is speed over radius times dt. Example: a lever of 9216 and a sine of
         // 2048 give a radius of 18432, and at speed 8192 with dt 4096 the angle grows by 1820. A
         // negative sine gives a negative radius and turns the other way; abs makes reversing turn
         // the same way as driving forward.
         this.angle += (int)((Math.abs(this.forwardSpeed) << 12) / radius) * dt >> 12;
         if(this.angle < 0) {
            this.angle += 25734;
         }

         if(this.angle > 25734) {
            this.angle -= 25734;
         }
      }
   }

   /**
    * Tests this car against another and, on contact, separates them, adds spin to the other car
    * and, for the player car, may call RacingCanvas.checkLicenseStatic. The coarse test rejects
    * only when both the x and the z gap exceed the summed half lengths; otherwise the
    * separating-axis test decides. resolveCollision and applyCollisionSpin must run right after
    * checkOverlap, since they read the static overlap and normal it leaves.
    */
   public final boolean collideWith(Car other) {
      int distX = Math.abs(this.posX - other.posX);
      int distZ = Math.abs(this.posZ - other.posZ);
      int reach = this.halfLength + other.halfLength;
      if(distX > reach && distZ > reach) {
         return false;
      }

      boolean hit = checkOverlap(this, other);
      if(hit) {
         this.resolveCollision(other);
         this.applyCollisionSpin(other);
         // The call happens only while menuTimer is zero or less; setting it to 1000 keeps later
         // hits from repeating it while the timer stays positive.
         if(RacingCanvas.instance.playerCar == this && !RacingCanvas.menuMode && RacingCanvas.menuTimer <= 0) {
            RacingCanvas.checkLicenseStatic();
            RacingCanvas.menuTimer = 1000;
         }
      }

      return hit;
   }

   /**
    * Applies the contact response. Both cars get opposite velocity kicks across the line between
    * their centres, and the other car gets a push impulse against the normal in proportion to its
    * mass and the overlap. This car is moved out along the normal by the overlap, and the normal
    * points from the other car toward this one, as checkOverlap orients it.
    */
   private void resolveCollision(Car other) {
      // Each hit takes 20480 off the throttle, and the result is clamped at zero.
      this.throttle -= 20480;
      if(this.throttle < 0) {
         this.throttle = 0;
      }

      long dx = other.posX - this.posX;
      long dz = other.posZ - this.posZ;
      // MathUtil.invSqrtFixed gives the inverse length, so the offset times it is the unit normal.
      // Both cars receive opposite tangential velocity along that normal.
      long invLength = MathUtil.invSqrtFixed((int)((dx * dx >> 12) + (dz * dz >> 12)));
      long normalX = dx * invLength >> 12;
      long normalZ = dz * invLength >> 12;
      long sideX = -normalZ;
      long sideZ = normalX;
      this.velX += sideX;
      this.velZ += sideZ;
      other.velX -= sideX;
      other.velZ -= sideZ;
      // Example: collNx 4096, other mass 6144000 and overlap 1024 (0.25) give an impulseX of
      // -6144000; integrate multiplies it by invMass 2, adding -3000 times dt/4096 to velX.
      long impulseX = (-(long)collNx * other.mass >> 12) * overlap >> 12 << 2;
      long impulseZ = (-(long)collNz * other.mass >> 12) * overlap >> 12 << 2;
      other.pushX = (int)(other.pushX + impulseX);
      other.pushZ = (int)(other.pushZ + impulseZ);
      this.posX += collNx * overlap >> 12;
      this.posZ += collNz * overlap >> 12;
   }

   /**
    * Spins the other car when this car's centre lies more than one eighth of the other's
    * halfLength ahead of or behind the other's centre; with a halfLength of 6144 the band is ±768,
    * and inside it no spin is added. The contact point is half a halfLength toward the nearer end,
    * and the spin is the cross product of the collision normal with that lever, times 1228/4096
    * (about 0.3).
    */
   private void applyCollisionSpin(Car other) {
      int along = (other.dirX * (this.posX - other.posX) >> 12) + (other.dirZ * (this.posZ - other.posZ) >> 12);
      int baseX = other.posX;
      int baseZ = other.posZ;
      if(along < -(other.halfLength * 512 >> 12)) {
         int contactX = baseX - (other.dirX * other.halfLength >> 12 >> 1);
         int contactZ = baseZ - (other.dirZ * other.halfLength >> 12 >> 1);
         other.angularVelocity += ((collNz * (contactX - other.posX) >> 12) - (collNx * (contactZ - other.posZ) >> 12)) * 1228 >> 12;
         return;
      }

      if(along > other.halfLength * 512 >> 12) {
         int contactX = baseX + (other.dirX * other.halfLength >> 12 >> 1);
         int contactZ = baseZ + (other.dirZ * other.halfLength >> 12 >> 1);
         other.angularVelocity += ((collNz * (contactX - other.posX) >> 12) - (collNx * (contactZ - other.posZ) >> 12)) * 1228 >> 12;
      }
   }

   /**
    * Checks each body corner against the track walls, pushes the corner out by the wall depth
    * along the wall normal and slows the car. Offsets build up across corners, so each later
    * corner is tested at its already-pushed position, and the summed offset moves the car once at
    * the end. Every touching corner takes 20480 off throttle, which is clamped at zero after the
    * loop.
    */
   private void collideWithWalls() {
      int offsetX = 0;
      int offsetZ = 0;
      this.contactCount = 0;
      int[] bodyPoints = this.corners;
      int[] segments = this.wheelSegment;
      // The sum of the four wheel segments shifted right by 3 is half their average; the wall test
      // is given this value minus 8 as its start.
      int segmentHint = segments[0] + segments[1] + segments[2] + segments[3] >> 3;

      for(int corner = 0; corner < 4; ++corner) {
         int xIndex = corner << 1;
         int zIndex = xIndex + 1;
         if(RacingCanvas.trackData.checkTrackHit(bodyPoints[xIndex] + offsetX, bodyPoints[zIndex] + offsetZ, segmentHint - 8, -1)) {
            // Speed loss grows as the heading turns against the wall normal. A heading equal to
            // the normal gives 0 and a velocity factor of 4000/4096; a heading opposite it gives
            // 1024, so the velocity keeps 2976/4096 of itself.
            int loss = (4096 - ((this.dirX * RacingCanvas.trackData.wallNormalX >> 12) + (this.dirZ * RacingCanvas.trackData.wallNormalZ >> 12))) * 512 >> 12;
            if(loss < 0) {
               loss = 0;
            }

            this.throttle -= 20480;
            this.velX = this.velX * (4000 - loss) >> 12;
            this.velZ = this.velZ * (4000 - loss) >> 12;
            offsetX = (int)(offsetX - ((long)RacingCanvas.trackData.wallNormalX * RacingCanvas.trackData.wallDepth >> 12));
            offsetZ = (int)(offsetZ - ((long)RacingCanvas.trackData.wallNormalZ * RacingCanvas.trackData.wallDepth >> 12));
            ++this.contactCount;
            // Contacts below a squared speed of 16384 stop the car, and contacts above 8192 throw
            // sparks, so squared speeds between the two do both.
            if(this.speedSq < 16384L) {
               this.velX = 0L;
               this.velZ = 0L;
            }

            if(this.speedSq > 8192L) {
               if(RacingCanvas.instance.playerCar == this && !RacingCanvas.menuMode && RacingCanvas.menuTimer <= 0) {
                  RacingCanvas.checkLicenseStatic();
                  RacingCanvas.menuTimer = 1000;
               }

               RacingCanvas.instance.spawnSpark((float)(this.corners[xIndex] + offsetX) * 0.00024414062F,
                  (float)this.groundHeight[corner] * 0.00024414062F + 0.5F,
                  (float)(this.corners[zIndex] + offsetZ) * 0.00024414062F);
            }
         }
      }

      if(this.throttle < 0) {
         this.throttle = 0;
      }

      this.posX += offsetX;
      this.posZ += offsetZ;
   }

   /**
    * Each call scales the velocity by 4014/4096, so repeated calls decay it geometrically, and
    * forceSkid keeps the skid trail on through updateSkidState.
    */
   final void autoDrive() {
      // The steering is set by finish order times 3276. The brake is set high and the velocity is
      // scaled by 4014/4096.
      this.steer = RacingCanvas.finishOrder * 3276;
      this.throttle = 0;
      this.spinTimer = 0;
      this.brake = 409600;
      this.forceSkid = true;
      this.velX *= 4014L;
      this.velX >>= 12;
      this.velZ *= 4014L;
      this.velZ >>= 12;
   }

   // whether index lies in the count-long range from start on a ring of the given size
   private static boolean overlapsRange(int start, int count, int size, int index) {
      // Both ends are inclusive. Forward example on size 100: start 98 with count 4 gives end 102,
      // wrapped to 2, so 98, 99 and 0 to 2 match. Backward example: start -1 with count -4 gives
      // end 95 after wrapping, so 95 to 99 match.
      int end = start + count;
      if(count > 0) {
         if(end >= size) {
            end -= size;
            if(index >= start && index < size || index >= 0 && index <= end) {
               return true;
            }
         }

         if(start <= index && index <= end) {
            return true;
         }

         return false;
      }

      if(end < 0) {
         end += size;
         // In the wrapped backward case the range is 0..start and end..size-1.
         if(index <= start && index >= 0 || index < size && index >= end) {
            return true;
         }
      }

      if(start >= index && index >= end) {
         return true;
      }

      return false;
   }

   /**
    * Resets the car to its default dimensions, mass and state and allocates the arrays;
    * trailPoints holds 12 ints and trailColors 4 per segment, for 9 segments. The closing
    * setupBodyShape runs update(0) and tick(0), so RacingCanvas.instance and the track data must
    * already exist. With mass and yaw inertia of 6144000, both inverses truncate to 2.
    */
   public final void initialize() {
      this.forceSkid = false;
      this.maxLap = 0;
      this.trailTimer = '\u1200';
      this.trailing = false;
      this.trailReset = false;
      this.frontWeight = 4096;
      this.rearWeight = 4096;
      this.totalWeight = this.frontWeight + this.rearWeight;
      this.mass = 6144000;
      this.invMass = (int)(16777216L / (long)this.mass);
      this.yawInertia = 6144000;
      this.invYawInertia = (int)(16777216L / (long)this.yawInertia);
      this.posX = this.posY = this.posZ = 0;
      this.velX = this.velZ = 0L;
      this.angle = this.angularVelocity = this.steer = this.throttle = this.brake = 0;
      this.wheelsOnGround = 4;
      this.trackWidth = 7168;
      this.wheelBase = 12288;
      this.width = 7168;
      this.length = 12288;
      this.halfLength = this.length >> 1;
      this.halfWidth = this.width >> 1;
      this.bodyCorners = new int[8];
      this.corners = new int[8];
      this.groundHeight = new int[4];
      this.wheelPoints = new int[8];
      this.localWheels = new int[8];
      this.suspension = new int[4];
      this.slipRates = new int[4];
      this.slipAccum = new long[4];
      this.grounded = new int[4];
      this.wheelSegment = new int[4];
      this.trailLength = 9;
      this.trailHead = 0;
      this.trailPhase = new int[4];

      for(int wheel = 0; wheel < 4; ++wheel) {
         this.trailPhase[wheel] = 0;
      }

      this.trailPoints = new int[12 * this.trailLength];
      this.trailColors = new int[this.trailLength * 4];

      for(int wheel = 0; wheel < 4; ++wheel) {
         // Every wheel starts at height 40960 (10.0) with no vertical speed or force.
         this.suspension[wheel] = 40960;
         this.slipRates[wheel] = 0;
         this.slipAccum[wheel] = 0L;
      }

      this.throttle = 0;
      this.spinTimer = 0;
      this.finishPlace = -1;
      this.setupBodyShape();
   }

   // Recomputes what initialize derives from the values loadCarParams sets.
   final void applyParams() {
      this.invMass = (int)(16777216L / (long)this.mass);
      this.width = this.halfWidth << 1;
      this.length = this.halfLength << 1;
      this.setupBodyShape();
   }

   /**
    * Compares the heading with the track direction from the previous to the next point around
    * trackIndex, wrapping at both ends. It reports wrong way when the dot product of the two unit
    * vectors is below -1024 (-0.25), that is, when the heading is more than about 104 degrees from
    * the track direction.
    */
   final boolean isWrongWay() {
      int next = this.trackIndex + 1;
      if(next >= RacingCanvas.trackData.pointCount) {
         next = 0;
      }

      int previous = this.trackIndex - 1;
      if(previous < 0) {
         previous = RacingCanvas.trackData.pointCount - 1;
      }

      int dx = RacingCanvas.trackData.points[0][next] - RacingCanvas.trackData.points[0][previous];
      int dz = RacingCanvas.trackData.points[1][next] - RacingCanvas.trackData.points[1][previous];
      int invLength = MathUtil.invSqrtFixed((int)(((long)dx * dx >> 12) + ((long)dz * dz >> 12)));
      if(((dx * invLength >> 12) * this.dirX >> 12) + ((dz * invLength >> 12) * this.dirZ >> 12) < -1024) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * Closes update: applies the vertical wheel speeds to the heights, stores the position step
    * that tick adds, and zeroes the force, torque, push and vertical accumulators so the next
    * update starts from zero. speedSq uses the velocity that integrate just produced.
    */
   private void beginFrame(int dt) {
      this.speedSq = (this.velX * this.velX >> 12) + (this.velZ * this.velZ >> 12);
      int[] heights = this.suspension;
      int[] rates = this.slipRates;
      heights[0] += rates[0] * dt >> 12;
      heights[1] += rates[1] * dt >> 12;
      heights[2] += rates[2] * dt >> 12;
      heights[3] += rates[3] * dt >> 12;
      this.stepX = this.velX * dt >> 12;
      this.stepZ = this.velZ * dt >> 12;
      long[] slip = this.slipAccum;
      this.forceSum = 0L;
      slip[0] = 0L;
      slip[1] = 0L;
      slip[2] = 0L;
      slip[3] = 0L;
      this.torqueSum = 0L;
      this.pushX = 0;
      this.pushZ = 0;
      this.yawMomentum = 0L;
   }

   /**
    * Sets a car down at its current position. It wraps the angle, targets the point after the
    * nearest track point, resets lap state, puts all wheels at posY and finds each wheel's
    * segment. These segment searches pass 0 and -1 instead of the window around the last segment
    * that updateWheelSurfaces uses, and they fill wheelSegment, which the later windowed searches
    * start from.
    */
   final void placeOnTrack() {
      if(this.angle < 0) {
         this.angle += 25734;
      }

      if(this.angle > 25734) {
         this.angle -= 25734;
      }

      RacingCanvas.trackData.findNearest(this.posX, this.posZ, 0, RacingCanvas.trackData.searchRadius);
      this.trackIndex = RacingCanvas.trackData.nearestIndex + 1;
      if(this.trackIndex >= RacingCanvas.trackData.pointCount) {
         this.trackIndex = 0;
      }

      this.startTarget = this.trackIndex;
      this.maxLap = 0;
      this.lap = 0;
      this.zeroCrossings = 0;

      for(int wheel = 0; wheel < 4; ++wheel) {
         this.suspension[wheel] = this.posY;
      }

      this.computeCorners();
      RacingCanvas.trackData.findSegment(this.wheelPoints[0], this.wheelPoints[1], 0, -1);
      this.wheelSegment[0] = RacingCanvas.trackData.foundIndex;
      RacingCanvas.trackData.findSegment(this.wheelPoints[2], this.wheelPoints[3], 0, -1);
      this.wheelSegment[1] = RacingCanvas.trackData.foundIndex;
      RacingCanvas.trackData.findSegment(this.wheelPoints[4], this.wheelPoints[5], 0, -1);
      this.wheelSegment[2] = RacingCanvas.trackData.foundIndex;
      RacingCanvas.trackData.findSegment(this.wheelPoints[6], this.wheelPoints[7], 0, -1);
      this.wheelSegment[3] = RacingCanvas.trackData.foundIndex;
      this.updateWheelSurfaces();
      this.worldX = (float)this.posX * 0.00024414062F;
      this.worldY = (float)this.posY * 0.00024414062F;
      this.worldZ = (float)this.posZ * 0.00024414062F;
   }

   // separating-axis test on one axis; the smallest overlap found is kept in overlap, collNx and collNz
   private static boolean checkSatAxis(int axisX, int axisZ, Car first, Car second) {
      // The centres are projected onto the axis as given, without normalizing, and each extent is
      // the sum of the projections of the car's half length and half width. The depth is divided
      // by the axis length only when it is recorded; for an edge of length 8192 the inverse length
      // is about 2048, so the depth is halved.
      int firstCenter = (axisX * first.posX >> 12) + (axisZ * first.posZ >> 12);
      int firstExtent = (Math.abs(((first.dirX * axisX >> 12) + (first.dirZ * axisZ >> 12)) * first.halfLength) >> 12)
         + (Math.abs((-first.dirZ * axisX >> 12) + (first.dirX * axisZ >> 12)) * first.halfWidth >> 12);
      projMinA = firstCenter - firstExtent;
      projMaxA = firstCenter + firstExtent;
      int secondCenter = (axisX * second.posX >> 12) + (axisZ * second.posZ >> 12);
      int secondExtent = (Math.abs((second.dirX * axisX >> 12) + (second.dirZ * axisZ >> 12)) * second.halfLength >> 12)
         + (Math.abs((-second.dirZ * axisX >> 12) + (second.dirX * axisZ >> 12)) * second.halfWidth >> 12);
      projMinB = secondCenter - secondExtent;
      projMaxB = secondCenter + secondExtent;
      if(projMinA <= projMaxB && projMinB <= projMaxA) {
         int depthA = projMaxB - projMinA;
         int depthB = projMaxA - projMinB;
         int depth;
         if(depthA < depthB) {
            depth = depthA;
         } else {
            depth = depthB;
         }

         int invLength = MathUtil.invSqrtFixed((axisX * axisX >> 12) + (axisZ * axisZ >> 12));
         // An axis whose inverse length is 1 or less still counts as overlapping but never sets
         // the normal.
         if(invLength > 1) {
            int scaledDepth = depth * invLength >> 12;
            if(scaledDepth < overlap) {
               overlap = scaledDepth;
               collNx = axisX * invLength >> 12;
               collNz = axisZ * invLength >> 12;
            }
         }

         return true;
      } else {
         return false;
      }
   }

   /**
    * Runs the axis test on two edge directions of each car, and any axis without overlap ends it
    * with false, leaving the statics holding partial results. overlap starts at 1048576 (256.0),
    * so the first recorded axis replaces it. On success the normal is flipped when needed so it
    * points from second toward first.
    */
   private static boolean checkOverlap(Car first, Car second) {
      overlap = 1048576;
      // corners 0 to 2 run along the body's width, and 0 to 6 along its length.
      if(!checkSatAxis(first.corners[2] - first.corners[0], first.corners[3] - first.corners[1], first, second)) {
         return false;
      }

      if(!checkSatAxis(first.corners[6] - first.corners[0], first.corners[7] - first.corners[1], first, second)) {
         return false;
      }

      if(!checkSatAxis(second.corners[2] - second.corners[0], second.corners[3] - second.corners[1], first, second)) {
         return false;
      }

      if(!checkSatAxis(second.corners[6] - second.corners[0], second.corners[7] - second.corners[1], first, second)) {
         return false;
      }

      int dx = first.posX - second.posX;
      int dz = first.posZ - second.posZ;
      if((dx * collNx >> 12) + (dz * collNz >> 12) < 0) {
         collNx = -collNx;
         collNz = -collNz;
      }

      return true;
   }

   /**
    * Builds the body and wheel outlines around the car's centre from width, length, trackWidth and
    * wheelBase, in the body-space order (-x,-z), (+x,-z), (+x,+z), (-x,+z) that computeCorners and
    * checkOverlap index into. Running update(0) and tick(0) then refreshes the heading, corners,
    * wheel points and ground heights for the new shape.
    */
   final void setupBodyShape() {
      int halfBodyWidth = this.width >> 1;
      int halfBodyLength = this.length >> 1;
      this.bodyCorners[0] = -halfBodyWidth;
      this.bodyCorners[1] = -halfBodyLength + 0;
      this.bodyCorners[2] = halfBodyWidth;
      this.bodyCorners[3] = -halfBodyLength + 0;
      this.bodyCorners[4] = halfBodyWidth;
      this.bodyCorners[5] = halfBodyLength + 0;
      this.bodyCorners[6] = -halfBodyWidth;
      this.bodyCorners[7] = halfBodyLength + 0;
      int halfTrack = this.trackWidth >> 1;
      int halfBase = this.wheelBase >> 1;
      this.localWheels[0] = -halfTrack;
      this.localWheels[1] = -halfBase;
      this.localWheels[2] = halfTrack;
      this.localWheels[3] = -halfBase;
      this.localWheels[4] = halfTrack;
      this.localWheels[5] = halfBase;
      this.localWheels[6] = -halfTrack;
      this.localWheels[7] = halfBase;
      this.update(0);
      this.tick(0);
   }

   /**
    * Grows the skid trail of the player car: while trailing, each time accumulated dt passes 1024
    * the head moves to a new segment filled with the current wheel points and color. With
    * trailLength 9 the head stops at 7, and after that every segment shifts down one slot,
    * dropping the oldest. Nothing happens in a frame whose trail was just reset.
    */
   private void updateTrail(int dt) {
      int[] points = this.trailPoints;
      int[] wheels = this.wheelPoints;
      int[] heights = this.groundHeight;
      int[] colors = this.trailColors;
      if(this.trailing && !this.trailReset) {
         this.trailTimer += dt;
         this.skidTimer += dt;
         if(this.trailTimer > 1024) {
            this.trailTimer = 0;
            ++this.trailHead;
            if(this.trailHead >= this.trailLength - 1) {
               this.trailHead = this.trailLength - 2;

               // drop the oldest segment by shifting the rest down
               for(int segment = 0; segment < this.trailLength - 1; ++segment) {
                  int target = segment * 12;
                  int source = (segment + 1) * 12;

                  for(int value = 0; value < 12; ++value) {
                     points[target + value] = points[source + value];
                  }

                  for(int value = 0; value < 4; ++value) {
                     colors[segment * 4 + value] = colors[(segment + 1) * 4 + value];
                  }
               }
            }

            int base = this.trailHead * 12;

            for(int wheel = 0; wheel < 4; ++wheel) {
               int slot = base + wheel * 3;
               points[slot] = wheels[wheel << 1];
               points[slot + 1] = heights[wheel];
               points[slot + 2] = wheels[(wheel << 1) + 1];
               colors[this.trailHead * 4 + wheel] = this.color;
            }
         }
      }
   }

   /**
    * Starts or stops the skid trail from the heading, velocity and sideways force. While grounded
    * and not yet skidding, only the start tests run, and each of them also sets trailReset so the
    * trail restarts; the stop tests run only when already skidding and not forced.
    */
   private void updateSkidState() {
      if(this.wheelsOnGround > 0 && !this.trailing) {
         if((this.dirX * this.velX >> 12) + (this.dirZ * this.velZ >> 12) < 0L && Math.abs(this.steer) > 0) {
            this.trailing = true;
            this.trailReset = true;
         }

         // Skidding starts on high torque at speed, reversing while steering, or when forced (nitro,
         // braking after the finish). It stops below a lower torque threshold (57344000 against
         // 65536000), which gives hysteresis.
         if(Math.abs(this.torqueSum) > 65536000L && this.speedSq > 40960L) {
            this.trailing = true;
            this.trailReset = true;
         }

         if(this.forceSkid) {
            this.trailing = true;
            this.trailReset = true;
         }

         return;
      }

      if(this.trailing && !this.forceSkid) {
         // Velocity is against the heading: a reversing car stops its trail only once the steering
         // is nearly straight.
         if((this.dirX * this.velX >> 12) + (this.dirZ * this.velZ >> 12) < 0L) {
            // abs(steer) > -4 always holds, so only abs(steer) < 4 decides here.
            if(Math.abs(this.steer) > -4 && Math.abs(this.steer) < 4) {
               this.trailing = false;
            }

            return;
         }

         if(Math.abs(this.torqueSum) < 57344000L) {
            this.trailing = false;
         }
      }
   }

   /**
    * Places each wheel on the plane of its track segment, lifts wheels that sank below it and adds
    * a ground push, writes the live trail points, and then derives the body normal, the average
    * ground level and posY. The segment search covers a window that starts 4 below the last
    * segment with range 8, and the old segment is kept when nothing is found.
    */
   private void updateWheelSurfaces() {
      int groundSum = 0;
      int heightSum = 0;
      this.wheelsOnGround = 0;
      if(this.trailReset) {
         this.trailHead = 1;
      }

      int[][] layers = RacingCanvas.trackData.layers;
      int[] slopeX = layers[0];
      int[] heightScale = layers[1];
      int[] slopeZ = layers[2];
      int[] heightOffset = layers[3];
      int[] wheels = this.wheelPoints;
      int[] heights = this.suspension;
      int[] ground = this.groundHeight;
      long[] slip = this.slipAccum;
      int[] points = this.trailPoints;
      int[] segments = this.wheelSegment;
      int[] colors = this.trailColors;

      for(int wheel = 0; wheel < 4; ++wheel) {
         int xIndex = wheel << 1;
         int zIndex = xIndex + 1;
         int segment = segments[wheel];
         if(RacingCanvas.trackData.findSegment(wheels[xIndex], wheels[zIndex], segments[wheel] - 4, 8)) {
            segment = RacingCanvas.trackData.foundIndex;
            segments[wheel] = segment;
         }

         int planeX = slopeX[segment];
         int planeZ = slopeZ[segment];
         int planeOffset = heightOffset[segment];
         int planeScale = heightScale[segment];
         // Ground height is the negated plane value a*x + b*z + c, times the segment's scale.
         int height = -(((planeX * wheels[xIndex] >> 12) + (planeZ * wheels[zIndex] >> 12) + planeOffset) * planeScale >> 12);
         ground[wheel] = height;
         groundSum += height;
         this.grounded[wheel] = 0;
         if(heights[wheel] < ground[wheel]) {
            this.grounded[wheel] = 1;
            ++this.wheelsOnGround;
            // The push grows with penetration times mass times 96 and is capped at 81920000. On
            // its own, a penetration of 64 with mass 6144000 adds 9216000, and about 569 or more
            // reaches the cap.
            slip[wheel] += ((long)(ground[wheel] - heights[wheel]) * this.mass >> 12) * 96L;
            long limit = 81920000L;
            if(slip[wheel] > limit) {
               slip[wheel] = limit;
            }

            heights[wheel] = ground[wheel];
         }

         heightSum += heights[wheel];
         // While skidding, grounded wheels keep overwriting the head segment, so the trail's
         // newest end follows the wheels between advances.
         if(this.grounded[wheel] != 0 && this.trailing) {
            int slot = this.trailHead * 12 + wheel * 3;
            points[slot] = wheels[xIndex];
            points[slot + 1] = ground[wheel];
            points[slot + 2] = wheels[zIndex];
            colors[this.trailHead * 4 + wheel] = this.color;
         }
      }

      // A fresh trail starts with segment 0 pinned at the current wheel points, and because
      // trailHead was set to 1 above, the next segment follows the wheels.
      if(this.trailReset) {
         this.trailReset = false;
         this.trailTimer = 0;
         this.skidTimer = 0;

         for(int wheel = 0; wheel < 4; ++wheel) {
            this.trailPhase[wheel] = 0;
         }

         for(int wheel = 0; wheel < 4; ++wheel) {
            int xIndex = wheel << 1;
            int zIndex = xIndex + 1;
            int slot = wheel * 3;
            points[slot] = this.wheelPoints[xIndex];
            points[slot + 1] = this.groundHeight[wheel];
            points[slot + 2] = this.wheelPoints[zIndex];
            colors[wheel] = this.color;
         }
      }

      // body normal from the cross product of two edges through the wheels
      int edgeAX = this.wheelPoints[4] - this.wheelPoints[0];
      int edgeAY = this.suspension[2] - this.suspension[0];
      int edgeAZ = this.wheelPoints[5] - this.wheelPoints[1];
      int edgeBX = this.wheelPoints[6] - this.wheelPoints[0];
      int edgeBY = this.suspension[3] - this.suspension[0];
      int edgeBZ = this.wheelPoints[7] - this.wheelPoints[1];
      // Cross product of edge B (wheel 0 to wheel 3) with edge A (wheel 0 to wheel 2), scaled to
      // unit length below.
      this.normalVecX = (edgeBY * edgeAZ >> 12) - (edgeBZ * edgeAY >> 12);
      this.normalVecY = (edgeBZ * edgeAX >> 12) - (edgeBX * edgeAZ >> 12);
      this.normalVecZ = (edgeBX * edgeAY >> 12) - (edgeBY * edgeAX >> 12);
      int invLength = MathUtil.invSqrtFixed((this.normalVecX * this.normalVecX >> 12) + (this.normalVecY * this.normalVecY >> 12) + (this.normalVecZ * this.normalVecZ >> 12));
      this.normalVecX *= invLength;
      this.normalVecX >>= 12;
      this.normalVecY *= invLength;
      this.normalVecY >>= 12;
      this.normalVecZ *= invLength;
      this.normalVecZ >>= 12;
      // Multiplying by 1024 and shifting right by 12 divides by 4, giving the average of the four
      // heights; ground heights summing to 16384 give a level of 4096.
      this.groundLevel = groundSum * 1024 >> 12;
      this.posY = heightSum * 1024 >> 12;
   }

   /**
    * Advances the physics by one step of dt (4096 is 1.0): it picks the model from the forward
    * speed, applies it, updates skidding, integrates and ends with beginFrame. The resulting
    * position step is applied only in tick.
    */
   public final void update(int dt) {
      this.prevX0 = this.wheelPoints[0];
      this.prevZ0 = this.wheelPoints[1];
      this.prevX1 = this.wheelPoints[2];
      this.prevZ1 = this.wheelPoints[3];
      // 234683 / 2^24 converts the fixed-point angle into a table index in degrees; a quarter turn
      // of 6434 gives 90.
      int degrees = (int)(this.angle * 234683L >> 24);
      int sin = MathUtil.sinFixed[degrees];
      int cos = MathUtil.cosFixed[degrees];
      this.cosHeading = MathUtil.cosFloat[degrees];
      this.sinHeading = MathUtil.sinFloat[degrees];
      this.dirX = sin;
      this.dirZ = cos;
      // Projecting the velocity onto the heading (sin, cos) gives the forward speed, and onto
      // (cos, -sin) the lateral speed.
      this.forwardSpeed = (cos * this.velZ >> 12) + (sin * this.velX >> 12);
      this.lateralSpeed = (-sin * this.velZ >> 12) + (cos * this.velX >> 12);
      // Steering decays by damping/4096 each step; a damping of 2048 halves it.
      this.steer = (int)((long)this.steer * this.damping >> 12);
      // At a forward speed of 16384 (4.0) or more the tyre model runs; below it, including any
      // reverse speed, the rolling model runs.
      boolean gripping = this.forwardSpeed >= 16384L;
      if(!gripping) {
         this.applyRollingForces(dt);
      } else {
         this.computeForces();
      }

      this.updateSkidState();
      this.integrate(dt, cos, sin, gripping);
      this.beginFrame(dt);
   }

   /**
    * Converts the frame's forces into velocity changes. With grip, the forward and sideways
    * accelerations are rotated into world x and z, the collision push is added, and yaw is
    * integrated with decay. Without grip only the forward speed changes and the velocity is
    * rebuilt along the heading, so the car cannot slide sideways. In both cases the forward speed
    * is then capped.
    */
   private void integrate(int dt, int cos, int sin, boolean gripping) {
      int accel = (int)(this.forceSum * this.invMass >> 12);
      int[] rates = this.slipRates;
      long[] slip = this.slipAccum;
      // Vertical force over mass gives each wheel's change in vertical speed.
      rates[0] += (int)(dt * (slip[0] * this.invMass >> 12) >> 12);
      rates[1] += (int)(dt * (slip[1] * this.invMass >> 12) >> 12);
      rates[2] += (int)(dt * (slip[2] * this.invMass >> 12) >> 12);
      rates[3] += (int)(dt * (slip[3] * this.invMass >> 12) >> 12);
      if(gripping) {
         int sideAccel = (int)(this.torqueSum * this.invMass >> 12);
         this.velX += (long)(dt * ((cos * sideAccel >> 12) + (sin * accel >> 12) + (this.pushX * this.invMass >> 12)) >> 12);
         this.velZ += (long)(dt * ((-sin * sideAccel >> 12) + (cos * accel >> 12) + (this.pushZ * this.invMass >> 12)) >> 12);
         this.angularVelocity = (int)(this.angularVelocity + (dt * (this.yawMomentum * this.invYawInertia >> 12) >> 12));
         this.angle += dt * this.angularVelocity >> 12;
         // The yaw rate keeps 4000/4096, about 97.7 percent, each step.
         this.angularVelocity *= 4000;
         this.angularVelocity >>= 12;
         if(this.angle < 0) {
            this.angle += 25734;
         }

         if(this.angle > 25734) {
            this.angle -= 25734;
         }
      } else {
         // The heading is read again here because applyRollingForces may have turned the angle
         // after update read it.
         int degrees = (int)(this.angle * 234683L >> 24);
         int headingSin = MathUtil.sinFixed[degrees];
         int headingCos = MathUtil.cosFixed[degrees];
         this.cosHeading = MathUtil.cosFloat[degrees];
         this.sinHeading = MathUtil.sinFloat[degrees];
         this.forwardSpeed += (long)(accel * dt >> 12);
         this.velX = headingSin * this.forwardSpeed >> 12;
         this.velZ = headingCos * this.forwardSpeed >> 12;
      }

      // Above speedLimit the velocity is scaled by 3891/4096 (about 0.95) and forwardSpeed is
      // clamped; reverse is capped the same way at -20480 (-5.0).
      if(this.forwardSpeed > this.speedLimit) {
         this.velX *= 3891L;
         this.velX >>= 12;
         this.velZ *= 3891L;
         this.velZ >>= 12;
         this.forwardSpeed = this.speedLimit;
         return;
      }

      if(this.forwardSpeed < -20480L) {
         this.velX *= 3891L;
         this.velX >>= 12;
         this.velZ *= 3891L;
         this.velZ >>= 12;
         this.forwardSpeed = -20480L;
      }
   }

   /**
    * Moves the track target, counts passes over index 0 and over the start line, and records lap
    * times. The nearest point is searched from 4 before trackIndex over 8 points; if none is found
    * a message is printed and the code goes on with whatever nearestIndex then holds.
    */
   private void updateCheckpoints() {
      if(!RacingCanvas.trackData.findNearest(this.posX, this.posZ, this.trackIndex - 4, 8)) {
         System.out.println("ERROR - can't find nearest target for moving");
      }

      int next = RacingCanvas.trackData.nearestIndex + 1;
      if(next >= RacingCanvas.trackData.pointCount) {
         next = 0;
      }

      if(next != this.trackIndex) {
         this.startTarget = this.trackIndex;
         this.trackIndex = next;
         int count = RacingCanvas.trackData.pointCount;
         // With 100 points, moving into 0 to 4 from 95 to 99 counts a forward crossing, and moving
         // from 0 to 4 into 0 or 96 to 99 counts a backward one.
         if(overlapsRange(0, 4, count, this.trackIndex) && overlapsRange(-1, -4, count, this.startTarget)) {
            ++this.zeroCrossings;
         } else if(overlapsRange(0, 4, count, this.startTarget) && overlapsRange(0, -4, count, this.trackIndex)) {
            --this.zeroCrossings;
         }

         // A lap counts when the car crosses from behind startLineIndex to within 4 after
         // it. Crossing back only counts down when lap equals maxLap.
         if(overlapsRange(RacingCanvas.startLineIndex, 4, count, this.trackIndex) && overlapsRange(RacingCanvas.startLineIndex - 1, -4, count, this.startTarget)) {
            ++this.lap;
            if(this.lap > this.maxLap) {
               ++this.maxLap;
               int elapsed = RacingCanvas.instance.lapTimer;
               // The first pass of each new lap records the elapsed time if it beats
               // bestLapMs, then resets the timer.
               if(elapsed < RacingCanvas.instance.bestLapMs) {
                  RacingCanvas.instance.bestLapMs = elapsed;
               }

               RacingCanvas.instance.lapTimer = 0;
            }
         } else if(overlapsRange(RacingCanvas.startLineIndex, 4, count, this.startTarget) && overlapsRange(RacingCanvas.startLineIndex, -4, count, this.trackIndex) && this.maxLap == this.lap) {
            --this.lap;
         }
      }

      int target = this.trackIndex + 1;
      if(target >= RacingCanvas.trackData.pointCount) {
         target = 0;
      }

      int dx = RacingCanvas.trackData.points[0][target] - this.posX;
      int dz = RacingCanvas.trackData.points[1][target] - this.posZ;
      // Squared distance in fixed point; a gap of 4096 on each axis gives 8192.
      this.distToTarget = ((long)dx * dx >> 12) + ((long)dz * dz >> 12);
   }

   /**
    * Applies the position step from beginFrame, sets the trail color by speed, and then keeps a
    * fixed order: corners, wall push-out, corners again because the push moved the car, wheel
    * surfaces, checkpoints. Only the player car updates its skid trail, and the float world
    * position is the fixed-point position divided by 4096.
    */
   public final void tick(int dt) {
      this.color = -13421773;
      // The thresholds are half and three quarters of maxTopSpeed, and each threshold passed
      // overrides the color.
      if(this.forwardSpeed > RacingCanvas.maxTopSpeed >> 1) {
         this.color = -7829368;
      }

      if(this.forwardSpeed > (RacingCanvas.maxTopSpeed >> 1) + (RacingCanvas.maxTopSpeed >> 2)) {
         this.color = -2236963;
      }

      this.posX = (int)((long)this.posX + this.stepX);
      this.posZ = (int)((long)this.posZ + this.stepZ);
      if(RacingCanvas.instance.playerCar == this) {
         this.computeCorners();
         this.updateTrail(dt);
      }

      this.computeCorners();
      this.collideWithWalls();
      this.computeCorners();
      this.updateWheelSurfaces();
      this.updateCheckpoints();
      this.worldX = (float)this.posX * 0.00024414062F;
      this.worldY = (float)this.posY * 0.00024414062F;
      this.worldZ = (float)this.posZ * 0.00024414062F;
   }

   /**
    * Rotates the body corners and wheel offsets by the heading and adds the position: x' = cos·x +
    * sin·z and z' = -sin·x + cos·z, so body +z maps to the heading (sin, cos). At angle 0 the
    * points are only offset by the position.
    */
   private void computeCorners() {
      int degrees = (int)(this.angle * 234683L >> 24);
      int sin = MathUtil.sinFixed[degrees];
      int cos = MathUtil.cosFixed[degrees];

      for(int corner = 0; corner < 4; ++corner) {
         int xIndex = corner << 1;
         int zIndex = xIndex + 1;
         this.corners[xIndex] = (cos * this.bodyCorners[xIndex] >> 12) + (sin * this.bodyCorners[zIndex] >> 12) + this.posX;
         this.corners[zIndex] = (-sin * this.bodyCorners[xIndex] >> 12) + (cos * this.bodyCorners[zIndex] >> 12) + this.posZ;
         this.wheelPoints[xIndex] = (cos * this.localWheels[xIndex] >> 12) + (sin * this.localWheels[zIndex] >> 12) + this.posX;
         this.wheelPoints[zIndex] = (-sin * this.localWheels[xIndex] >> 12) + (cos * this.localWheels[zIndex] >> 12) + this.posZ;
      }
   }
}
