/*
 * Mixes one 8-bit sample into an int buffer. It plays the sample forward or backward at a
 * fixed-point rate, with optional looping, panning and volume ramps, and keeps position and step
 * in 1/256-sample units. mix picks the next boundary (loop end, loop start or data end) and has
 * mixSegment or mixSegmentReverse render up to it. It then wraps, reflects or stops the voice and
 * repeats until the output span is full. Those two helpers choose one of sixteen static kernels by
 * direction, Audio.stereo, ramping state and whether the voice sits on a whole sample at unit
 * speed; each kernel writes the reached position, and when ramping the reached gains, back into
 * the voice. skip advances the same state without output, and the synchronized setters change
 * volume, pan, rate and loops between mix calls.
 */
package app.audio;

public final class SampleVoice extends SoundNode {

  // Playback position in 1/256 sample units.
  int position;

  /**
   * Position advance per output frame in 1/256 units; the sign is the play direction, so 256 is
   * original speed forward and -256 backward.
   */
  private int step;

  /**
   * Target volume that ramps head toward; create and setVolume store their argument multiplied by
   * 64.
   */
  private int volume;

  /**
   * Pan runs from 0 (all left) to 16384 (all right), with 8192 giving equal gains; a negative
   * value makes the left gain volume and the right gain -volume.
   */
  private int pan;

  /**
   * Volume reached so far; the mono kernels use it directly and it moves by volumeStep while a
   * ramp runs.
   */
  private int currentVolume;

  /**
   * Per-channel gains reached so far, used by the stereo kernels and moved by leftStep and
   * rightStep while ramping.
   */
  private int leftGain;

  private int rightGain;

  /**
   * Below zero loops forever, above zero counts the loop passes left (in ping-pong mode each
   * bounce uses one), and zero plays on to the end of the data.
   */
  private int loopCount;

  /**
   * Loop bounds in whole samples, copied from the sample at construction; mix and skip scale them
   * by 256, and a span of zero or less disables looping.
   */
  private int loopStart;

  private int loopEnd;

  /**
   * When true the voice bounces between the loop bounds, flipping the sign of step, instead of
   * wrapping; it is copied from sample.looping.
   */
  private boolean bidirectional;

  /**
   * Output frames left in the current ramp, zero when none; while a kernel runs, mixSegment
   * briefly stores an absolute frame index here.
   */
  private int rampLength;

  /**
   * Per-frame increments applied to currentVolume, leftGain and rightGain while rampLength is
   * positive.
   */
  private int volumeStep;

  private int leftStep;

  private int rightStep;

  /**
   * Starts at position 0 with the gains set straight to their targets, so a new voice does not
   * ramp in.
   */
  private SampleVoice(Sample sample, int step, int volume, int pan) {
    this.envelope = sample;
    loopStart = sample.loopStart;
    loopEnd = sample.loopEnd;
    bidirectional = sample.looping;
    this.step = step;
    this.volume = volume;
    this.pan = pan;
    position = 0;
    updateGains();
  }

  /**
   * Same as the four-argument form, with pan fixed at 8192, which gives equal gains of volume on
   * both sides.
   */
  private SampleVoice(Sample sample, int step, int volume) {
    this.envelope = sample;
    loopStart = sample.loopStart;
    loopEnd = sample.loopEnd;
    bidirectional = sample.looping;
    this.step = step;
    this.volume = volume;
    pan = 8192;
    position = 0;
    updateGains();
  }

  /**
   * Snaps currentVolume and both gains to the values implied by volume and pan, as at the end of a
   * ramp.
   */
  private void updateGains() {
    currentVolume = volume;
    leftGain = computeLeftGain(volume, pan);
    rightGain = computeRightGain(volume, pan);
  }

  @Override
  public final SoundNode first() {
    return null;
  }

  @Override
  public final SoundNode next() {
    return null;
  }

  /**
   * Returns 0 in the same case where mix only calls skip: silent with no ramp pending. Otherwise
   * returns 1.
   */
  @Override
  protected final int cost() {
    if (volume == 0 && rampLength == 0)
      return 0;

    return 1;
  }

  @Override
  public final synchronized void mix(int[] out, int offset, int length) {
    if (volume == 0 && rampLength == 0) {
      skip(length);
      return;
    }

    Sample sample = (Sample) envelope;
    // Bounds in the same 1/256 units as position; 1000 samples of data give dataEnd 256000.
    int loopStartPos = loopStart << 8;
    int loopEndPos = loopEnd << 8;
    int dataEnd = sample.data.length << 8;
    int loopSpan;

    // Forcing loopCount to 0 for an empty or inverted loop means every later division or modulo by
    // loopSpan sees a positive span.
    if ((loopSpan = loopEndPos - loopStartPos) <= 0) {
      loopCount = 0;
    }

    int pos = offset;
    int outEnd = offset + length;

    // A voice before the start that moves backward or not at all is finished; one moving forward
    // restarts at 0.
    if (position < 0) {
      if (step <= 0) {
        finishRamp();
        unlink();
        return;
      }
      position = 0;
    }

    // Mirror of the check above: a forward voice past the end is finished, and a backward one
    // restarts on the last sample position, dataEnd - 1.
    if (position >= dataEnd) {
      if (step >= 0) {
        finishRamp();
        unlink();
        return;
      }
      position = dataEnd - 1;
    }

    // Endless loop: this branch never falls through; it returns as soon as a kernel stops inside
    // the loop with the buffer full.
    if (loopCount < 0) {
      if (bidirectional) {
        if (step < 0) {
          // Backward ping-pong first runs down to loopStart; the bounce replays the edge sample,
          // so data[loopStart] is the neighbour across that edge. pos equals offset here since
          // nothing has been mixed yet.
          pos = mixSegmentReverse(out, offset, loopStartPos, outEnd, sample.data[loopStart]);
          // Still inside the loop means the kernel stopped at outEnd, so the output span is full.
          if (position >= loopStartPos) return;
          // Reflect the overshoot about the edge and flip direction: loopStartPos 2560 and
          // position 2500 give 2*2560 - 1 - 2500 = 2619, 59 units inside the loop.
          position = loopStartPos + loopStartPos - 1 - position;
          step = -step;
        }

        while (true) {
          // Each kernel call returns the frame reached; forward and reverse passes alternate until
          // one leaves position inside the loop.
          int next = mixSegment(out, pos, loopEndPos, outEnd, sample.data[loopEnd - 1]);
          if (position < loopEndPos) return;
          // Same reflection at the top edge: loopEndPos 5120 and position 5150 give 10240 - 1 -
          // 5150 = 5089.
          position = loopEndPos + loopEndPos - 1 - position;
          step = -step;

          pos = mixSegmentReverse(out, next, loopStartPos, outEnd, sample.data[loopStart]);
          if (position >= loopStartPos) return;
          position = loopStartPos + loopStartPos - 1 - position;
          step = -step;
        }
      } else {
        if (step < 0) {
          while (true) {
            // A plain loop played backward wraps from below loopStart to the top, so the neighbour
            // across the edge is data[loopEnd - 1].
            pos = mixSegmentReverse(out, pos, loopStartPos, outEnd, sample.data[loopEnd - 1]);
            if (position >= loopStartPos) return;
            // Fold the overshoot into the span: loopStartPos 2560, loopEndPos 5120 and position
            // 2500 give 5119 - (2619 % 2560) = 5060.
            position = loopEndPos - 1 - ((loopEndPos - 1 - position) % loopSpan);
          }
        }

        while (true) {
          // Forward wraps continue at loopStart, which is the neighbour after the last loop
          // sample; with loopStartPos 2560 and span 2560, position 5200 becomes 2560 + (2640 %
          // 2560) = 2640.
          pos = mixSegment(out, pos, loopEndPos, outEnd, sample.data[loopStart]);
          if (position < loopEndPos) return;
          position = loopStartPos + ((position - loopStartPos) % loopSpan);
        }
      }
    }

    // Counted loop: each reflection or wrap uses up counts, and once they run out control leaves
    // the labelled block to play the tail toward the data end.
    loops:
    if (loopCount > 0) {
      if (bidirectional) {
        if (step < 0) {
          pos = mixSegmentReverse(out, offset, loopStartPos, outEnd, sample.data[loopStart]);
          if (position >= loopStartPos) return;
          position = loopStartPos + loopStartPos - 1 - position;
          step = -step;
          if (--loopCount == 0) {
            // no loops left, mix only the rest
            break loops;
          }
        }

        while (true) {
          pos = mixSegment(out, pos, loopEndPos, outEnd, sample.data[loopEnd - 1]);
          if (position < loopEndPos) return;
          position = loopEndPos + loopEndPos - 1 - position;
          step = -step;

          // A count reaching zero leaves the loop with position already reflected and step already
          // flipped, so the tail continues in the new direction.
          if (--loopCount == 0) break;

          pos = mixSegmentReverse(out, pos, loopStartPos, outEnd, sample.data[loopStart]);
          if (position >= loopStartPos) return;
          position = loopStartPos + loopStartPos - 1 - position;
          step = -step;

          if (--loopCount == 0) break;
        }
      } else {
        if (step < 0) {
          while (true) {
            pos = mixSegmentReverse(out, pos, loopStartPos, outEnd, sample.data[loopEnd - 1]);
            if (position >= loopStartPos) return;

            int passes;
            // passes is the number of whole spans the overshoot covers; with span 2560, loopEndPos
            // 5120 and position 2000 it is 5119 - 2000 = 3119, divided by 2560, so 1. Only as many
            // spans as counts remain are added, and the tail then plays down toward 0.
            if ((passes = (loopEndPos - 1 - position) / loopSpan) >= loopCount) {
              position += loopSpan * loopCount;
              loopCount = 0;
              break;
            }

            position += loopSpan * passes;
            loopCount -= passes;
          }
        } else {
          while (true) {
            pos = mixSegment(out, pos, loopEndPos, outEnd, sample.data[loopStart]);
            if (position < loopEndPos) return;

            int passes;
            // Example: loopStartPos 2560, span 2560, loopCount 3 and position 5200 give passes
            // 2640 / 2560 = 1, which is below 3, so position becomes 2640 and 2 counts remain.
            if ((passes = (position - loopStartPos) / loopSpan) >= loopCount) {
              position -= loopSpan * loopCount;
              loopCount = 0;
              break;
            }

            position -= loopSpan * passes;
            loopCount -= passes;
          }
        }
      }
    }

    //mix the rest up to the sample's end
    if (step < 0) {
      // Beyond either end of the data there is no real neighbour, so 0 is used for interpolation.
      mixSegmentReverse(out, pos, 0, outEnd, 0);
      // Running off the start parks position at -1 and ends any ramp before unlink() is called, so
      // the stored gains match their targets.
      if (position < 0) {
        position = -1;
        finishRamp();
        unlink();
      }
    } else {
      // Running off the end parks position at dataEnd, which the entry checks treat as finished
      // for a forward voice.
      mixSegment(out, pos, dataEnd, outEnd, 0);
      if (position >= dataEnd) {
        position = dataEnd;
        finishRamp();
        unlink();
      }
    }
  }

  /**
   * mix and skip reset the value to 0 on their next call if the loop span is empty or inverted.
   */
  public final synchronized void setLoopCount(int loopCount) {
    this.loopCount = loopCount;
  }

  @Override
  public final synchronized void skip(int count) {
    if (rampLength > 0) {
      // A ramp that ends within count snaps to its targets. A finished fade-out instead zeroes the
      // voice, calls unlink() and limits the position advance to the ramp's own length.
      if (count >= rampLength) {
        if (volume == Integer.MIN_VALUE) {
          volume = 0;
          rightGain = 0;
          leftGain = 0;
          currentVolume = 0;
          unlink();
          count = rampLength;
        }
        rampLength = 0;
        updateGains();
      } else {
        // Otherwise each value moves count steps along its ramp; volumeStep -2 with count 100
        // lowers currentVolume by 200.
        currentVolume += volumeStep * count;
        leftGain += leftStep * count;
        rightGain += rightStep * count;
        rampLength -= count;
      }
    }

    Sample sample = (Sample) envelope;
    int loopStartPos = loopStart << 8;
    int loopEndPos = loopEnd << 8;
    int dataEnd = sample.data.length << 8;
    int loopSpan;

    if ((loopSpan = loopEndPos - loopStartPos) <= 0) {
      loopCount = 0;
    }

    if (position < 0) {
      if (step <= 0) {
        finishRamp();
        unlink();
        return;
      }
      position = 0;
    }

    if (position >= dataEnd) {
      if (step >= 0) {
        finishRamp();
        unlink();
        return;
      }
      position = dataEnd - 1;
    }

    // The whole advance is applied at once, and the branches below fold the overshoot back; in
    // ping-pong mode each while pass folds one bounce at each edge.
    position += step * count;

    // Endless loop: the folded position is final, so the method returns without the end-of-data
    // checks.
    if (loopCount < 0) {
      if (bidirectional) {
        if (step < 0) {
          if (position >= loopStartPos) return;
          position = loopStartPos + loopStartPos - 1 - position;
          step = -step;
        }

        while (position >= loopEndPos) {
          position = loopEndPos + loopEndPos - 1 - position;
          step = -step;
          if (position >= loopStartPos) return;
          position = loopStartPos + loopStartPos - 1 - position;
          step = -step;
        }
      } else {
        if (step < 0) {
          if (position >= loopStartPos) return;
          // The same modulo wraps as mix, so the result lands inside the loop however far the jump
          // went.
          position = loopEndPos - 1 - ((loopEndPos - 1 - position) % loopSpan);
        } else {
          if (position < loopEndPos) return;
          position = loopStartPos + ((position - loopStartPos) % loopSpan);
        }
      }
      return;
    }

    // Counted loop as in mix, except that a plain loop spends up to loopCount spans in one
    // division instead of going pass by pass.
    loops:
    if (loopCount > 0) {
      if (bidirectional) {
        if (step < 0) {
          if (position >= loopStartPos) return;
          position = loopStartPos + loopStartPos - 1 - position;
          step = -step;
          if (--loopCount == 0) {
            // no loops left, check only the sample's end
            break loops;
          }
        }

        while (true) {
          if (position < loopEndPos) return;
          position = loopEndPos + loopEndPos - 1 - position;
          step = -step;

          if (--loopCount == 0) break;

          if (position >= loopStartPos) return;
          position = loopStartPos + loopStartPos - 1 - position;
          step = -step;
          if (--loopCount == 0) {
            break;
          }
        }
      } else {
        if (step < 0) {
          if (position >= loopStartPos) return;
          int passes;
          // Fewer whole spans than counts left: keep looping with the count reduced by the spans
          // covered.
          if ((passes = (loopEndPos - 1 - position) / loopSpan) < loopCount) {
            position += loopSpan * passes;
            loopCount -= passes;
            return;
          }

          // Enough spans to use up every count: remove exactly loopCount spans, then fall through
          // to the end-of-data check.
          position += loopSpan * loopCount;
          loopCount = 0;
        } else {
          if (position < loopEndPos) return;
          int passes;
          if ((passes = (position - loopStartPos) / loopSpan) < loopCount) {
            position -= loopSpan * passes;
            loopCount -= passes;
            return;
          }

          position -= loopSpan * loopCount;
          loopCount = 0;
        }
      }
    }

    //stop once the sample's end is passed
    if (step < 0) {
      // Same parked values as in mix: -1 before the start and dataEnd past the end.
      if (position < 0) {
        position = -1;
        finishRamp();
        unlink();
      }
    } else {
      if (position >= dataEnd) {
        position = dataEnd;
        finishRamp();
        unlink();
      }
    }
  }

  /**
   * Sets the volume to 0 at once, keeping pan and cancelling any ramp.
   */
  private synchronized void resetVolume(int ignored) {
    setVolumeAndPan(0, getPan());
  }

  /**
   * Immediate change on the same scale as create: 64 becomes 4096.
   */
  public final synchronized void setVolume(int volume) {
    setVolumeAndPan(volume << 6, getPan());
  }

  /**
   * Cancels any ramp, including a pending fade-out, and snaps the gains to the new targets.
   */
  private synchronized void setVolumeAndPan(int volume, int pan) {
    this.volume = volume;
    this.pan = pan;
    rampLength = 0;
    updateGains();
  }

  /**
   * Reports 0 instead of the fade-out marker.
   */
  public final synchronized int getTargetVolume() {
    if (volume == Integer.MIN_VALUE) {
      return 0;
    }
    return volume;
  }

  /**
   * Any negative pan is reported as -1.
   */
  public final synchronized int getPan() {
    if (pan < 0) {
      return -1;
    }
    return pan;
  }

  /**
   * Clamps to -1 .. data.length << 8, the parked values for before the start and past the end, so
   * the next mix or skip ends the voice if step points outward.
   */
  public final synchronized void setPosition(int position) {
    int limit = ((Sample) envelope).data.length << 8;
    if (position < -1) position = -1;
    if (position > limit) position = limit;
    this.position = position;
  }

  /**
   * The first line takes the absolute value without a branch: for step -300, (-300 ^ -1) + 1 = 299
   * + 1 = 300. The second line negates it, so either sign ends as -300 and the voice moves
   * backward at the same speed.
   */
  public final synchronized void reverseDirection() {
    step = (step ^ step >> 31) + (step >>> 31);
    step = -step;
  }

  /**
   * If a ramp is running, jumps straight to its targets and turns the fade-out marker into volume
   * 0; the callers in mix and skip call unlink() right after.
   */
  private void finishRamp() {
    if (rampLength != 0) {
      if (volume == Integer.MIN_VALUE) volume = 0;
      rampLength = 0;
      updateGains();
    }
  }

  /**
   * Ramps the volume over up to length frames while keeping the current pan.
   */
  public final synchronized void rampVolume(int length, int volume) {
    rampTo(length, volume, getPan());
  }

  /**
   * A length of 0 applies the values at once. Otherwise length is capped at the largest change
   * among volume and the two gains, so that change moves at least one unit per frame: silence to
   * 4096 at pan 8192 over 10000 frames gives length 4096 with steps of 1.
   */
  public final synchronized void rampTo(int length, int volume, int pan) {
    if (length == 0) {
      setVolumeAndPan(volume, pan);
      return;
    }
    int targetLeft = computeLeftGain(volume, pan);
    int targetRight = computeRightGain(volume, pan);
    // When both gains already match, the only action is to cancel any running ramp.
    if (targetLeft == leftGain && targetRight == rightGain) {
      rampLength = 0;
      return;
    }
    int delta = volume - this.currentVolume;
    if (this.currentVolume - volume > delta) delta = this.currentVolume - volume;
    if (targetLeft - leftGain > delta) delta = targetLeft - leftGain;
    if (leftGain - targetLeft > delta) delta = leftGain - targetLeft;
    if (targetRight - rightGain > delta) delta = targetRight - rightGain;
    if (rightGain - targetRight > delta) delta = rightGain - targetRight;
    if (length > delta) {
      length = delta;
    }
    rampLength = length;
    this.volume = volume;
    this.pan = pan;
    // Integer division truncates, so the ramp can stop short of its targets; setupRamp closes the
    // gap one unit per frame.
    volumeStep = (volume - this.currentVolume) / length;
    leftStep = (targetLeft - leftGain) / length;
    rightStep = (targetRight - rightGain) / length;
  }

  /**
   * Fades to zero over at most length frames and marks the voice to be unlinked when the fade
   * completes in setupRamp or skip. A length of 0, or gains already at 0, silences the voice and
   * calls unlink() at once.
   */
  public final synchronized void rampToSilence(int length) {
    if (length == 0) {
      resetVolume(0);
      unlink();
      return;
    }
    if (leftGain == 0 && rightGain == 0) {
      rampLength = 0;
      volume = 0;
      currentVolume = 0;
      unlink();
      return;
    }
    // delta is the largest magnitude among currentVolume and the two gains; capping length at it
    // keeps the biggest step at least one unit.
    int delta = -currentVolume;
    if (currentVolume > delta) delta = currentVolume;
    if (-leftGain > delta) delta = -leftGain;
    if (leftGain > delta) delta = leftGain;
    if (-rightGain > delta) delta = -rightGain;
    if (rightGain > delta) delta = rightGain;
    if (length > delta) {
      length = delta;
    }
    rampLength = length;
    // Integer.MIN_VALUE marks a fade-out that ends the voice
    volume = Integer.MIN_VALUE;
    // Truncation applies here too: currentVolume 1000 over 300 frames steps by -3, leaving 100 for
    // setupRamp to remove.
    volumeStep = -currentVolume / length;
    leftStep = -leftGain / length;
    rightStep = -rightGain / length;
  }

  /**
   * Changes the speed while keeping the current direction; a step of 0 counts as forward.
   */
  public final synchronized void setRate(int rate) {
    if (step < 0) {
      step = -rate;
    } else {
      step = rate;
    }
  }

  public final synchronized int getRate() {
    if (step < 0) {
      return -step;
    }
    return step;
  }

  public final boolean isRamping() {
    if (rampLength != 0) {
      return true;
    }
    return false;
  }

  /**
   * Renders forward from frame offset until position reaches segmentEnd or the frame index reaches
   * outEnd, and returns the frame index reached. wrapSample is the neighbour used to interpolate
   * the last sample before segmentEnd.
   */
  private int mixSegment(int[] out, int offset, int segmentEnd, int outEnd, int wrapSample) {
    Sample sample = (Sample) envelope;
    do {
      // While ramping, each kernel call is limited to the frames left in the ramp.
      if (rampLength > 0) {
        int chunkEnd;
        if ((chunkEnd = offset + rampLength) > outEnd) {
          chunkEnd = outEnd;
        }
        // rampLength briefly becomes an absolute frame index, and subtracting the returned index
        // leaves the frames still to ramp: offset 100 with rampLength 50 and a stop at 130 gives
        // 150 - 130 = 20.
        rampLength += offset;

        // At exact unit speed on a whole-sample position, each frame is one source byte, so the
        // non-interpolating kernel gives the same result more cheaply.
        if (step == 256 && (position & 0xff) == 0) {
          if (Audio.stereo) {
            offset = mixForwardRampedStereo(sample.data, out, position, offset, leftGain, rightGain, leftStep, rightStep, chunkEnd, segmentEnd, this);
          } else {
            offset = mixForwardRamped(sample.data, out, position, offset, currentVolume, volumeStep, chunkEnd, segmentEnd, this);
          }
        } else {
          if (Audio.stereo) {
            offset = mixForwardRampedInterpolatedStereo(sample.data, out, position, offset, leftGain, rightGain, leftStep, rightStep, chunkEnd, segmentEnd, this, step, wrapSample);
          } else {
            offset = mixForwardRampedInterpolated(sample.data, out, position, offset, currentVolume, volumeStep, chunkEnd, segmentEnd, this, step, wrapSample);
          }
        }

        rampLength -= offset;
        // Frames left in the ramp mean the kernel stopped at outEnd or segmentEnd, so control
        // returns to the caller to decide the next step.
        if (rampLength != 0) {
          return offset;
        }

        // The ramp is used up. setupRamp either starts a unit-step ramp for any remaining gap and
        // the loop mixes on, or settles on the targets, or ends a finished fade-out, which is
        // reported as a full buffer.
        if (setupRamp()) {
          return outEnd;
        }
      } else {
        // With no ramp, one kernel call fills as far as it can and its result is returned
        // directly.
        if (step == 256 && (position & 0xff) == 0) {
          if (Audio.stereo) {
            return mixForwardStereo(sample.data, out, position, offset, leftGain, rightGain, outEnd, segmentEnd, this);
          } else {
            return mixForwardFlat(sample.data, out, position, offset, currentVolume, outEnd, segmentEnd, this);
          }
        } else {
          if (Audio.stereo) {
            return mixForwardInterpolatedStereo(sample.data, out, position, offset, leftGain, rightGain, outEnd, segmentEnd, this, step, wrapSample);
          } else {
            return mixForwardInterpolated(sample.data, out, position, offset, currentVolume, outEnd, segmentEnd, this, step, wrapSample);
          }
        }
      }
    } while (true);
  }

  @Override
  final int getVolume() {
    // Returns a 0..255 level estimate based on the magnitude of currentVolume * 3 / 64, so 4096
    // gives 192.
    int raw;
    // Branchless absolute value of raw, the same idiom as in reverseDirection.
    int level = ((raw = (currentVolume * 3) >> 6) ^ (raw >> 31)) + (raw >>> 31);

    // A voice that plays out is scaled by the share of data still ahead, so at the halfway point
    // 192 drops to 96. A counted loop loses the share of data before loopStart, and an endless
    // loop keeps the full level.
    if (loopCount == 0) {
      level -= (level * position) / ((((Sample) envelope).data.length) << 8);
    } else if (loopCount >= 0) {
      level -= (level * loopStart) / ((Sample) envelope).data.length;
    }

    if (level > 255) {
      level = 255;
    }

    return level;
  }

  /**
   * Mirror of mixSegment for a negative step: segmentEnd is the lower bound and wrapSample the
   * neighbour below it, with the same rampLength bookkeeping and -256 as unit speed.
   */
  private int mixSegmentReverse(int[] out, int offset, int segmentEnd, int outEnd, int wrapSample) {
    Sample sample = (Sample) envelope;
    do {
      if (rampLength > 0) {
        int chunkEnd;
        if ((chunkEnd = offset + rampLength) > outEnd) {
          chunkEnd = outEnd;
        }
        rampLength += offset;

        if (step == -256 && (position & 0xff) == 0) {
          if (Audio.stereo) {
            offset = mixBackwardRampedStereo(sample.data, out, position, offset, leftGain, rightGain, leftStep, rightStep, chunkEnd, segmentEnd, this);
          } else {
            offset = mixBackwardRamped(sample.data, out, position, offset, currentVolume, volumeStep, chunkEnd, segmentEnd, this);
          }
        } else {
          if (Audio.stereo) {
            offset = mixBackwardRampedInterpolatedStereo(sample.data, out, position, offset, leftGain, rightGain, leftStep, rightStep, chunkEnd, segmentEnd, this, step, wrapSample);
          } else {
            offset = mixBackwardRampedInterpolated(sample.data, out, position, offset, currentVolume, volumeStep, chunkEnd, segmentEnd, this, step, wrapSample);
          }
        }

        rampLength -= offset;
        if (rampLength != 0) {
          return offset;
        }

        if (setupRamp()) {
          return outEnd;
        }
      } else {
        if (step == -256 && (position & 0xff) == 0) {
          if (Audio.stereo) {
            return mixBackwardStereo(sample.data, out, position, offset, leftGain, rightGain, outEnd, segmentEnd, this);
          } else {
            return mixBackwardFlat(sample.data, out, position, offset, currentVolume, outEnd, segmentEnd, this);
          }
        } else {
          if (Audio.stereo) {
            return mixBackwardInterpolatedStereo(sample.data, out, position, offset, leftGain, rightGain, outEnd, segmentEnd, this, step, wrapSample);
          } else {
            return mixBackwardInterpolated(sample.data, out, position, offset, currentVolume, outEnd, segmentEnd, this, step, wrapSample);
          }
        }
      }
    } while (true);
  }

  /**
   * Runs when a ramp's frames are used up. It returns true only when a fade-out has reached
   * silence and the voice has been zeroed and unlinked. Otherwise it snaps to targets that are
   * already reached, or starts a unit-step ramp for the values still off target.
   */
  private boolean setupRamp() {
    int targetVolume;
    int targetLeft;
    int targetRight;

    // The fade-out marker means a target of zero for all three values.
    if ((targetVolume = volume) == Integer.MIN_VALUE) {
      targetLeft = 0;
      targetRight = 0;
      targetVolume = 0;
    } else {
      targetLeft = computeLeftGain(targetVolume, pan);
      targetRight = computeRightGain(targetVolume, pan);
    }

    if (targetVolume == currentVolume && targetLeft == leftGain && targetRight == rightGain) {
      if (volume == Integer.MIN_VALUE) {
        volume = 0;
        rightGain = 0;
        leftGain = 0;
        currentVolume = 0;
        unlink();
        return true;
      }
      updateGains();
      return false;
    }

    // Each value gets a step of -1, 0 or +1, and rampLength becomes the smallest nonzero gap.
    // Example: currentVolume 4093 toward 4096 and leftGain 4090 toward 4096 give rampLength 3;
    // after it the volume matches, and the next call ramps leftGain the remaining 3.
    if (currentVolume < targetVolume) {
      volumeStep = 1;
      rampLength = targetVolume - currentVolume;
    } else if (currentVolume > targetVolume) {
      volumeStep = -1;
      rampLength = currentVolume - targetVolume;
    } else {
      volumeStep = 0;
    }

    if (leftGain < targetLeft) {
      leftStep = 1;
      if (rampLength == 0 || rampLength > targetLeft - leftGain) {
        rampLength = targetLeft - leftGain;
      }
    } else if (leftGain > targetLeft) {
      leftStep = -1;
      if (rampLength == 0 || rampLength > leftGain - targetLeft) {
        rampLength = leftGain - targetLeft;
      }
    } else {
      leftStep = 0;
    }

    if (rightGain < targetRight) {
      rightStep = 1;
      if (rampLength == 0 || rampLength > targetRight - rightGain) {
        rampLength = targetRight - rightGain;
      }
    } else if (rightGain > targetRight) {
      rightStep = -1;
      if (rampLength == 0 || rampLength > rightGain - targetRight) {
        rampLength = rightGain - targetRight;
      }
    } else {
      rightStep = 0;
    }

    return false;
  }

  /**
   * Equal-power pan: volume * sqrt((16384 - pan) / 8192), rounded. pan 8192 gives volume, pan 0
   * about 1.414 * volume, and pan 16384 gives 0.
   */
  private static int computeLeftGain(int volume, int pan) {
    if (pan < 0) {
      return volume;
    }
    return (int) ((double) volume * Math.sqrt((16384 - pan) * (1.0 / 8192)) + 0.5);
  }

  /**
   * Right side of the same law, using sqrt(pan / 8192); volume 4096 at pan 16384 gives 5793.
   */
  private static int computeRightGain(int volume, int pan) {
    if (pan < 0) {
      return -volume;
    }
    return (int) ((double) volume * Math.sqrt(pan * (1.0 / 8192)) + 0.5);
  }

  /**
   * Returns null for a sample with no data. Otherwise step is sample.rate / Audio.sampleRate in
   * 1/256 units, with the numerator in long and the factor 100 on both sides cancelling: 22050
   * against 44100 gives 128, half speed. Volume is multiplied by 64, pan is centred, and the
   * second argument is not read.
   */
  public static SampleVoice create(Sample sample, int ignored, int volume) {
    if (sample.data == null || sample.data.length == 0) {
      return null;
    }
    return new SampleVoice(sample, (int) ((((long) sample.rate << 8) * 100L) / (Audio.sampleRate * 100)), volume << 6);
  }

  /**
   * Unlike create, step, volume and pan are used exactly as given.
   */
  public static SampleVoice createAt(Sample sample, int step, int volume, int pan) {
    if (sample.data == null || sample.data.length == 0) {
      return null;
    }
    return new SampleVoice(sample, step, volume, pan);
  }

  /**
   * Copies whole source bytes times volume * 4, which matches the interpolating kernels' (sample
   * << 8) * volume >> 6. It stops before the segment's end sample or at outEnd and stores the next
   * whole-sample position.
   */
  private static int mixForwardFlat(byte[] data, int[] out, int position, int offset, int volume, int outEnd, int endPosition, SampleVoice voice) {
    int sourceIndex = position >> 8;
    int endIndex = endPosition >> 8;
    int gain = volume << 2;

    int limit;
    // Frames available are endIndex - sourceIndex: source 10, end 20, offset 0 and outEnd 64 give
    // limit 10.
    if ((limit = offset + endIndex - sourceIndex) > outEnd) {
      limit = outEnd;
    }
    // Lowering the limit by 3 lets the unrolled loop run only while four whole frames remain; the
    // loop after it mixes the last zero to three.
    limit -= 3;

    while (offset < limit) {
      out[offset++] += data[sourceIndex++] * gain;
      out[offset++] += data[sourceIndex++] * gain;
      out[offset++] += data[sourceIndex++] * gain;
      out[offset++] += data[sourceIndex++] * gain;
    }

    limit += 3;
    while (offset < limit) {
      out[offset++] += data[sourceIndex++] * gain;
    }

    voice.position = sourceIndex << 8;
    return offset;
  }

  /**
   * Stereo form of mixForwardFlat: each frame takes a left and a right int, so frame indexes are
   * doubled on entry and halved on return.
   */
  private static int mixForwardStereo(byte[] data, int[] out, int position, int offset, int leftGain, int rightGain, int outEnd, int endPosition, SampleVoice voice) {
    int sourceIndex = position >> 8;
    int endIndex = endPosition >> 8;
    int left = leftGain << 2;
    int right = rightGain << 2;

    int limit;
    if ((limit = offset + endIndex - sourceIndex) > outEnd) {
      limit = outEnd;
    }

    int outIndex = offset << 1;
    int outLimit = limit << 1;
    // With two ints per frame, four frames need eight slots; for even values, outIndex < outLimit
    // - 6 means at least eight remain.
    outLimit -= 6;

    while (outIndex < outLimit) {
      byte sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
      sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
      sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
      sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
    }

    outLimit += 6;
    while (outIndex < outLimit) {
      byte sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
    }

    voice.position = sourceIndex << 8;
    return outIndex >> 1;
  }

  /**
   * Linear interpolation at any step: (s0 << 8) + (s1 - s0) * fraction, times volume, shifted
   * right by 6. The first loop covers positions whose next sample is inside the segment; the
   * second uses wrapSample as that neighbour. A step of 0 would divide by zero, so it fills to
   * outEnd instead.
   */
  private static int mixForwardInterpolated(byte[] data, int[] out, int position, int offset, int volume, int outEnd, int endPosition, SampleVoice voice, int step, int wrapSample) {
    int segmentEnd;
    // Counts frames while position < endPosition - 256, rounded up: position 0, endPosition 1024
    // and step 256 give (256 + 1024 - 257) / 256 = 3 frames, at 0, 256 and 512.
    if (step == 0 || (segmentEnd = offset + (step + (endPosition - position) - 257) / step) > outEnd) {
      segmentEnd = outEnd;
    }

    while (offset < segmentEnd) {
      int sourceIndex = position >> 8;
      byte sample = data[sourceIndex];
      out[offset++] += (((sample << 8) + (data[sourceIndex + 1] - sample) * (position & 255)) * volume) >> 6;
      position += step;
    }

    int endIndex;
    // Counts frames while position < endPosition: continuing the example, (256 + 1024 - 768 - 1) /
    // 256 = 1 frame, at 768, blended with wrapSample.
    if (step == 0 || (endIndex = offset + (step + (endPosition - position) - 1) / step) > outEnd) {
      endIndex = outEnd;
    }

    int crossSample = wrapSample;
    while (offset < endIndex) {
      byte sample = data[position >> 8];
      out[offset++] += (((sample << 8) + (crossSample - sample) * (position & 255)) * volume) >> 6;
      position += step;
    }

    voice.position = position;
    return offset;
  }

  /**
   * Stereo form of mixForwardInterpolated: one blended value per frame, scaled by leftGain and
   * rightGain into the two interleaved slots.
   */
  private static int mixForwardInterpolatedStereo(byte[] data, int[] out, int position, int offset, int leftGain, int rightGain, int outEnd, int endPosition, SampleVoice voice, int step, int wrapSample) {
    int segmentEnd;
    if (step == 0 || (segmentEnd = offset + (step + (endPosition - position) - 257) / step) > outEnd) {
      segmentEnd = outEnd;
    }

    int outIndex = offset << 1;
    int outLimit = segmentEnd << 1;
    while (outIndex < outLimit) {
      int sourceIndex = position >> 8;
      byte sample = data[sourceIndex];
      int mixed = ((sample << 8) + ((position & 255) * (data[sourceIndex + 1] - sample)));

      out[outIndex++] += (mixed * leftGain) >> 6;
      out[outIndex++] += (mixed * rightGain) >> 6;

      position += step;
    }

    int endIndex;
    if (step == 0 || (endIndex = (outIndex >> 1) + (endPosition - position + step - 1) / step) > outEnd) {
      endIndex = outEnd;
    }
    int endOut = endIndex << 1;
    int crossSample = wrapSample;
    while (outIndex < endOut) {
      byte sample = data[position >> 8];
      int mixed = (sample << 8) + (crossSample - sample) * (position & 255);

      out[outIndex++] += (mixed * leftGain) >> 6;
      out[outIndex++] += (mixed * rightGain) >> 6;

      position += step;
    }

    voice.position = position;
    return outIndex >> 1;
  }

  /**
   * Reads whole bytes downward to endIndex inclusive: sourceIndex 10 and endIndex 8 mix bytes 10,
   * 9 and 8 and store position 7 << 8, below the bound, so the caller sees the edge passed.
   */
  private static int mixBackwardFlat(byte[] data, int[] out, int position, int offset, int volume, int outEnd, int endPosition, SampleVoice voice) {
    int sourceIndex = position >> 8;
    int endIndex = endPosition >> 8;
    int gain = volume << 2;
    int limit;

    if ((limit = offset + sourceIndex - (endIndex - 1)) > outEnd) {
      limit = outEnd;
    }
    limit -= 3;

    while (offset < limit) {
      out[offset++] += data[sourceIndex--] * gain;
      out[offset++] += data[sourceIndex--] * gain;
      out[offset++] += data[sourceIndex--] * gain;
      out[offset++] += data[sourceIndex--] * gain;
    }

    limit += 3;
    while (offset < limit) {
      out[offset++] += data[sourceIndex--] * gain;
    }

    voice.position = sourceIndex << 8;
    return offset;
  }

  /**
   * Stereo form of mixBackwardFlat, with interleaved left and right slots.
   */
  private static int mixBackwardStereo(byte[] data, int[] out, int position, int offset, int leftGain, int rightGain, int outEnd, int endPosition, SampleVoice voice) {
    int sourceIndex = position >> 8;
    int endIndex = endPosition >> 8;
    int left = leftGain << 2;
    int right = rightGain << 2;

    int limit;
    if ((limit = offset + sourceIndex - (endIndex - 1)) > outEnd) {
      limit = outEnd;
    }

    int outIndex = offset << 1;
    int outLimit = limit << 1;
    outLimit -= 6;

    while (outIndex < outLimit) {
      byte sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
      sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
      sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
      sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
    }

    outLimit += 6;
    while (outIndex < outLimit) {
      byte sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      out[outIndex++] += sample * right;
    }

    voice.position = sourceIndex << 8;
    return outIndex >> 1;
  }

  /**
   * Blends data[i - 1] and data[i] by the fractional part of position, where i = position >> 8.
   * The first loop runs while position >= endPosition + 256, so data[i - 1] is still inside the
   * segment; the second uses wrapSample in its place.
   */
  private static int mixBackwardInterpolated(byte[] data, int[] out, int position, int offset, int volume, int outEnd, int endPosition, SampleVoice voice, int step, int wrapSample) {
    int segmentEnd;
    // Step is negative, so dividing by it counts frames downward: position 2048, endPosition 1024
    // and step -256 give -1024 / -256 = 4 frames; the second count is then (-256 + 1024 - 1024) /
    // -256 = 1 frame, at 1024.
    if (step == 0 || (segmentEnd = offset + (step + (endPosition + 256 - position)) / step) > outEnd) {
      segmentEnd = outEnd;
    }

    while (offset < segmentEnd) {
      int sourceIndex = position >> 8;
      byte sample = data[sourceIndex - 1];
      out[offset++] += (((((data[sourceIndex] - sample) * (position & 255)) + (sample << 8)) * volume) >> 6);
      position += step;
    }

    int endIndex;
    if (step == 0 || (endIndex = offset + (step + (endPosition - position)) / step) > outEnd) {
      endIndex = outEnd;
    }

    int crossSample = wrapSample;
    while (offset < endIndex) {
      byte sample = data[position >> 8];
      out[offset++] += ((((sample - crossSample) * (position & 255)) + (crossSample << 8)) * volume) >> 6;
      position += step;
    }

    voice.position = position;
    return offset;
  }

  /**
   * Stereo form of mixBackwardInterpolated, writing the same blended value scaled by each gain.
   */
  private static int mixBackwardInterpolatedStereo(byte[] data, int[] out, int position, int offset, int leftGain, int rightGain, int outEnd, int endPosition, SampleVoice voice, int step, int wrapSample) {
    int segmentEnd;
    if (step == 0 || (segmentEnd = offset + (endPosition + 256 - position + step) / step) > outEnd) {
      segmentEnd = outEnd;
    }

    int outIndex = offset << 1;
    int outLimit = segmentEnd << 1;
    while (outIndex < outLimit) {
      int sourceIndex = position >> 8;

      byte sample = data[sourceIndex - 1];
      int mixed = ((data[sourceIndex] - sample) * (position & 255)) + (sample << 8);

      out[outIndex++] += (mixed * leftGain) >> 6;
      out[outIndex++] += (mixed * rightGain) >> 6;

      position += step;
    }

    int endIndex;
    if (step == 0 || (endIndex = (outIndex >> 1) + (endPosition - position + step) / step) > outEnd) {
      endIndex = outEnd;
    }

    int endOut = endIndex << 1;
    int leftSample = wrapSample;
    while (outIndex < endOut) {
      int sourceIndex = position >> 8;
      byte sample = data[sourceIndex];

      int mixed = (leftSample << 8) + (position & 255) * (sample - leftSample);

      out[outIndex++] += (mixed * leftGain) >> 6;
      out[outIndex++] += (mixed * rightGain) >> 6;

      position += step;
    }

    voice.position = position;
    return outIndex >> 1;
  }

  /**
   * Flat stereo copy whose gains, held times 4 like the flat gain, grow by their steps after every
   * frame. currentVolume, which is not used here, is advanced in one go by the frame count so it
   * stays level with the gains.
   */
  private static int mixForwardRampedStereo(byte[] data, int[] out, int position, int offset, int leftGain, int rightGain, int leftStep, int rightStep, int outEnd, int endPosition, SampleVoice voice) {
    int sourceIndex = position >> 8;
    int endIndex = endPosition >> 8;

    int left = leftGain << 2;
    int right = rightGain << 2;
    int leftInc = leftStep << 2;
    int rightInc = rightStep << 2;

    int limit;
    if ((limit = offset + endIndex - sourceIndex) > outEnd) {
      limit = outEnd;
    }

    // limit - offset is exactly the number of frames the loops below will mix.
    voice.currentVolume += voice.volumeStep * (limit - offset);

    int outIndex = offset << 1;
    int outLimit = limit << 1;
    outLimit -= 6;

    while (outIndex < outLimit) {
      byte sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
      sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
      sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
      sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
    }

    outLimit += 6;
    while (outIndex < outLimit) {
      byte sample = data[sourceIndex++];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
    }

    // Dropping the factor 4 stores the gains reached, for the next call or for setupRamp.
    voice.leftGain = left >> 2;
    voice.rightGain = right >> 2;
    voice.position = sourceIndex << 8;
    return outIndex >> 1;
  }

  /**
   * Mono counterpart of mixForwardRampedStereo: the gain steps per frame, while the stereo gains
   * are advanced in bulk.
   */
  private static int mixForwardRamped(byte[] data, int[] out, int position, int offset, int volume, int volumeStep, int outEnd, int endPosition, SampleVoice voice) {
    int sourceIndex = position >> 8;
    int endIndex = endPosition >> 8;

    int gain = volume << 2;
    int gainStep = volumeStep << 2;

    int limit;
    if ((limit = offset + endIndex - sourceIndex) > outEnd) {
      limit = outEnd;
    }

    voice.leftGain += voice.leftStep * (limit - offset);
    voice.rightGain += voice.rightStep * (limit - offset);

    limit -= 3;
    while (offset < limit) {
      out[offset++] += data[sourceIndex++] * gain;
      gain += gainStep;
      out[offset++] += data[sourceIndex++] * gain;
      gain += gainStep;
      out[offset++] += data[sourceIndex++] * gain;
      gain += gainStep;
      out[offset++] += data[sourceIndex++] * gain;
      gain += gainStep;
    }

    limit += 3;
    while (offset < limit) {
      out[offset++] += data[sourceIndex++] * gain;
      gain += gainStep;
    }

    voice.currentVolume = gain >> 2;
    voice.position = sourceIndex << 8;
    return offset;
  }

  /**
   * Backward mono ramp: bytes are read downward to endIndex inclusive, with the same bulk update
   * of the stereo gains.
   */
  private static int mixBackwardRamped(byte[] data, int[] out, int position, int offset, int volume, int volumeStep, int outEnd, int endPosition, SampleVoice voice) {
    int sourceIndex = position >> 8;
    int endIndex = endPosition >> 8;
    int gain = volume << 2;
    int gainStep = volumeStep << 2;

    int limit;
    if ((limit = offset + sourceIndex - (endIndex - 1)) > outEnd) {
      limit = outEnd;
    }

    voice.leftGain += voice.leftStep * (limit - offset);
    voice.rightGain += voice.rightStep * (limit - offset);

    limit -= 3;

    while (offset < limit) {
      out[offset++] += data[sourceIndex--] * gain;
      gain += gainStep;
      out[offset++] += data[sourceIndex--] * gain;
      gain += gainStep;
      out[offset++] += data[sourceIndex--] * gain;
      gain += gainStep;
      out[offset++] += data[sourceIndex--] * gain;
      gain += gainStep;
    }

    limit += 3;
    while (offset < limit) {
      out[offset++] += data[sourceIndex--] * gain;
      gain += gainStep;
    }

    voice.currentVolume = gain >> 2;
    voice.position = sourceIndex << 8;
    return offset;
  }

  /**
   * Backward form of mixForwardRampedStereo, reading bytes downward to endIndex inclusive.
   */
  private static int mixBackwardRampedStereo(byte[] data, int[] out, int position, int offset, int leftGain, int rightGain, int leftStep, int rightStep, int outEnd, int endPosition, SampleVoice voice) {
    int sourceIndex = position >> 8;
    int endIndex = endPosition >> 8;
    int left = leftGain << 2;
    int right = rightGain << 2;

    int leftInc = leftStep << 2;
    int rightInc = rightStep << 2;

    int limit;
    if ((limit = offset + sourceIndex - (endIndex - 1)) > outEnd) {
      limit = outEnd;
    }

    voice.currentVolume += voice.volumeStep * (limit - offset);

    int outIndex = offset << 1;
    int outLimit = limit << 1;
    outLimit -= 6;

    while (outIndex < outLimit) {
      byte sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
      sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
      sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
      sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
    }

    outLimit += 6;
    while (outIndex < outLimit) {
      byte sample = data[sourceIndex--];
      out[outIndex++] += sample * left;
      left += leftInc;
      out[outIndex++] += sample * right;
      right += rightInc;
    }

    voice.leftGain = left >> 2;
    voice.rightGain = right >> 2;

    voice.position = sourceIndex << 8;
    return outIndex >> 1;
  }

  /**
   * Interpolating mono kernel with a per-frame volume step. offset is an absolute frame index, so
   * the stereo gains first move back by offset steps and later forward by the final offset, a net
   * advance of exactly the frames mixed.
   */
  private static int mixForwardRampedInterpolated(byte[] data, int[] out, int position, int offset, int volume, int volumeStep, int outEnd, int endPosition, SampleVoice voice, int step, int wrapSample) {
    voice.leftGain = voice.leftGain - voice.leftStep * offset;
    voice.rightGain = voice.rightGain - voice.rightStep * offset;

    int segmentEnd;
    if (step == 0 || (segmentEnd = offset + (step + (endPosition - position) - 257) / step) > outEnd) {
      segmentEnd = outEnd;
    }

    while (offset < segmentEnd) {
      int sourceIndex = position >> 8;
      byte sample = data[sourceIndex];
      out[offset++] += (((sample << 8) + (data[sourceIndex + 1] - sample) * (position & 255)) * volume) >> 6;
      volume += volumeStep;
      position += step;
    }

    int endIndex;
    if (step == 0 || (endIndex = offset + (step + (endPosition - position) - 1) / step) > outEnd) {
      endIndex = outEnd;
    }

    int wrapValue = wrapSample;
    while (offset < endIndex) {
      byte sample = data[position >> 8];
      out[offset++] += (((sample << 8) + (wrapValue - sample) * (position & 255)) * volume) >> 6;
      volume += volumeStep;
      position += step;
    }

    voice.leftGain += voice.leftStep * offset;
    voice.rightGain += voice.rightStep * offset;
    voice.currentVolume = volume;
    voice.position = position;
    return offset;
  }

  private static int mixForwardRampedInterpolatedStereo(byte[] data, int[] out, int position, int offset, int leftGain, int rightGain, int leftStep, int rightStep, int outEnd, int endPosition, SampleVoice voice, int step, int wrapSample) {
    // Same trick for currentVolume: back by offset steps here, forward by the final frame index at
    // the end.
    voice.currentVolume -= offset * voice.volumeStep;

    int segmentEnd;
    if (step == 0 || (segmentEnd = offset + (endPosition - position + step - 257) / step) > outEnd) {
      segmentEnd = outEnd;
    }

    int outIndex = offset << 1;
    int outLimit = segmentEnd << 1;
    while (outIndex < outLimit) {
      int sourceIndex = position >> 8;
      byte sample = data[sourceIndex];

      int mixed = ((sample << 8) + ((position & 255) * (data[sourceIndex + 1] - sample)));

      out[outIndex++] += (mixed * leftGain) >> 6;
      leftGain += leftStep;
      out[outIndex++] += (mixed * rightGain) >> 6;
      rightGain += rightStep;

      position += step;
    }

    int endIndex;
    if (step == 0 || (endIndex = (outIndex >> 1) + (endPosition - position + step - 1) / step) > outEnd) {
      endIndex = outEnd;
    }

    int endOut = endIndex << 1;
    int wrapValue = wrapSample;
    while (outIndex < endOut) {
      byte sample = data[position >> 8];

      int mixed = (sample << 8) + (wrapValue - sample) * (position & 255);

      out[outIndex++] += (mixed * leftGain) >> 6;
      leftGain += leftStep;
      out[outIndex++] += (mixed * rightGain) >> 6;
      rightGain += rightStep;

      position += step;
    }

    int total = outIndex >> 1;
    voice.currentVolume += voice.volumeStep * total;
    voice.leftGain = leftGain;
    voice.rightGain = rightGain;
    voice.position = position;
    return total;
  }

  /**
   * Backward interpolating mono kernel with a volume step, using the same frame counts as
   * mixBackwardInterpolated and the same bulk gain update as the forward form.
   */
  private static int mixBackwardRampedInterpolated(byte[] data, int[] out, int position, int offset, int volume, int volumeStep, int outEnd, int endPosition, SampleVoice voice, int step, int wrapSample) {
    voice.leftGain = voice.leftGain - voice.leftStep * offset;
    voice.rightGain = voice.rightGain - voice.rightStep * offset;

    int segmentEnd;
    if (step == 0 || (segmentEnd = offset + (step + (endPosition + 256 - position)) / step) > outEnd) {
      segmentEnd = outEnd;
    }

    while (offset < segmentEnd) {
      int sourceIndex = position >> 8;
      byte sample = data[sourceIndex - 1];
      out[offset++] += (((sample << 8) + (data[sourceIndex] - sample) * (position & 255)) * volume) >> 6;
      volume += volumeStep;
      position += step;
    }

    int endIndex;
    if (step == 0 || (endIndex = offset + (endPosition - position + step) / step) > outEnd) {
      endIndex = outEnd;
    }

    int wrapValue = wrapSample;
    int stepSize = step;
    while (offset < endIndex) {
      out[offset++] += (((wrapValue << 8) + (data[position >> 8] - wrapValue) * (position & 255)) * volume) >> 6;
      volume += volumeStep;
      position += stepSize;
    }

    voice.leftGain += voice.leftStep * offset;
    voice.rightGain += voice.rightStep * offset;
    voice.currentVolume = volume;
    voice.position = position;

    return offset;
  }

  /**
   * Backward interpolating stereo kernel with per-frame gain steps; currentVolume gets the same
   * back-then-forward adjustment as in the forward form.
   */
  private static int mixBackwardRampedInterpolatedStereo(byte[] data, int[] out, int position, int offset, int leftGain, int rightGain, int leftStep, int rightStep, int outEnd, int endPosition, SampleVoice voice, int step, int wrapSample) {
    voice.currentVolume -= offset * voice.volumeStep;

    int segmentEnd;
    if (step == 0 || (segmentEnd = offset + (endPosition + 256 - position + step) / step) > outEnd) {
      segmentEnd = outEnd;
    }

    int outIndex = offset << 1;
    int outLimit = segmentEnd << 1;
    while (outIndex < outLimit) {
      int sourceIndex = position >> 8;
      byte sample = data[sourceIndex - 1];

      int mixed = ((data[sourceIndex] - sample) * (position & 255)) + (sample << 8);

      out[outIndex++] += (mixed * leftGain) >> 6;
      leftGain += leftStep;
      out[outIndex++] += (mixed * rightGain) >> 6;
      rightGain += rightStep;

      position += step;
    }

    int endIndex;
    if (step == 0 || (endIndex = (outIndex >> 1) + (endPosition - position + step) / step) > outEnd) {
      endIndex = outEnd;
    }

    int endOut = endIndex << 1;
    int leftSample = wrapSample;
    while (outIndex < endOut) {
      int mixed = (leftSample << 8) + (position & 255) * (data[position >> 8] - leftSample);

      out[outIndex++] += (mixed * leftGain) >> 6;
      leftGain += leftStep;
      out[outIndex++] += (mixed * rightGain) >> 6;
      rightGain += rightStep;

      position += step;
    }

    int total = outIndex >> 1;
    voice.currentVolume += voice.volumeStep * total;
    voice.leftGain = leftGain;
    voice.rightGain = rightGain;
    voice.position = position;
    return total;
  }

}
