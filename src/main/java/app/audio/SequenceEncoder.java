/*
 * Rebuilds a Standard MIDI File in encoded from a compact sequence in which each kind of event
 * field is kept in its own block of bytes, most of them stored as differences from the previous
 * value. The constructor makes two passes over the packet. The first reads the track count and
 * time division from the last three bytes, walks the status bytes to count events of each kind and
 * sum the exact output size, skips the delta times and counts controller numbers to find where
 * every value block starts. The second writes the MThd header and one MTrk chunk per track,
 * reading each block through its own cursor. load gives null when the archive has no such file.
 */
package app.audio;

import app.cache.archive.CacheArchive;
import app.collections.node.Linkable;
import app.cache.lru.SparseArray;
import app.io.Packet;

public final class SequenceEncoder extends Linkable {
	SparseArray table;
	byte[] encoded;
	
	private SequenceEncoder(Packet packet) {
		// The trailer holds one byte of track count followed by a two-byte time division.
		packet.position = packet.data.length - 3;
		
		int num_tracks = packet.readUnsignedByte();
        int time_division = packet.readUnsignedShort();
        
        // 14 bytes for the MThd chunk, plus 10 per track: 8 for the MTrk tag and length and 2 for
        // the end-of-track type and length bytes; the 0xFF before them is counted with the status
        // bytes.
        int required_size = 14 + num_tracks * 10;
        
        // The status byte block begins at offset 0.
        packet.position = 0;
        
        int tempo_events = 0;
        int controller_events = 0;
        int note_on_events = 0;
        int note_off_events = 0;
        int pitch_bend_events = 0;
        int channel_pressure_events = 0;
        int key_pressure_events = 0;
        int program_events = 0;
		
        // determine track data size
        for (int i = 0; i < num_tracks; i++) {
            // Reset for every track, matching last_status_byte in the writer, so the first event
            // of a track always writes its status byte.
            int status = -1;
            for (;;) {
                int new_status = packet.readUnsignedByte();
                // One more byte for each status byte that running status cannot reuse; the writer
                // below uses the same rule. Meta events (low nibble 7) never run on: their 0xFF is
                // always written, also for an end of track straight after a tempo event.
                if (new_status != status || (new_status & 0xf) == 7) {
                    required_size++;
                }
                
                // only the low nibble of the previous status byte is kept for the comparison
                int event_type = new_status & 0x0f;
                // Because the high nibble is dropped here, a following byte whose high nibble is
                // non-zero, which changes the channel in the writer, never matches and is always
                // counted; a repeat of the same kind on the same channel is not.
                status = event_type;
                // End of track (0x07) and tempo (0x17) both have low nibble 7; no other byte with
                // low nibble 7 is accepted.
                if (new_status == 0x7) { // end of track
                    break;
                } else if (new_status == 0x17) { // set tempo
                    tempo_events++;
                } else {
                	if (event_type == 0) { // note on
                		note_on_events++;
                	} else if (event_type == 1) { // note off
                		note_off_events++;
                		
                	} else if (event_type == 2) { // control change
                		controller_events++;
                		
                	} else if (event_type == 3) { // pitch bend
                		pitch_bend_events++;
                		
                	} else if (event_type == 4) { // channel pressure
                		channel_pressure_events++;
                		
                	} else if (event_type == 5) { // polyphonic key pressure
                		key_pressure_events++;
                	} else {
                		// Low nibbles 7 to 15, other than the two meta events above, reject the
                		// data.
                		if (event_type != 6) { // program change
                			throw new RuntimeException();
                		}
                		
                		program_events++;
                	}
                }
           }
        }
        
        // tempo data size
        required_size += tempo_events * 5;
		
        // two-byte event data size
        required_size += 2 * (note_on_events + note_off_events + controller_events
        						+ pitch_bend_events + key_pressure_events);
        
        // one-byte event data size
        required_size += channel_pressure_events + program_events;
        
        // delta times are copied unchanged, so skip over them to learn their size
        int track_data_pos_bak = packet.position;
        // One delta time for every event, including each track's end-of-track event, hence
        // num_tracks in the sum.
        int track_events = num_tracks + tempo_events + controller_events
        					+ note_on_events + note_off_events + pitch_bend_events
        					+ channel_pressure_events + key_pressure_events + program_events;
        for (int i = 0; i < track_events; i++) {
            packet.readVarInt();
        }
        required_size += packet.position - track_data_pos_bak;
        
        // count control change types to know where each value block starts
        int controller_offset = packet.position;
        
        int control_events_1 = 0;
        int control_events_33 = 0;
        int control_events_7 = 0;
        int control_events_39 = 0;
        int control_events_10 = 0;
        int control_events_42 = 0;
        int control_events_99 = 0;
        int control_events_98 = 0;
        int control_events_101 = 0;
        int control_events_100 = 0;
        int control_events_n = 0;
        int control_events_other = 0;
        
        int controller = 0;
        for (int i = 0; i < controller_events; i++) {
        	// Controller numbers are stored as differences modulo 128: previous 7 and byte 3 give
        	// 10; previous 120 and byte 10 give 130 & 0x7f = 2.
        	controller = controller + packet.readUnsignedByte() & 0x7f;
        	if (controller == 0 || controller == 32) { // bank select, stored with the program values
        		// Bank select values are read from the program block, so counting them here
        		// lengthens that block; required_size is already final and is not changed.
        		program_events++;
        	} else if (controller == 1) { // modulation wheel
        		control_events_1++;
        	} else if (controller == 33) {
        		control_events_33++;
        	} else if (controller == 7) { // channel volume
        		control_events_7++;
        	} else if (controller == 39) {
        		control_events_39++;
        	} else if (controller == 10) { // pan position
        		control_events_10++;
        	} else if (controller == 42) {
        		control_events_42++;
        	} else if (controller == 99) { // NRPN MSB
        		control_events_99++;
        	} else if (controller == 98) {
        		control_events_98++;
        	} else if (controller == 101) { // RPN MSB
        		control_events_101++;
        	} else if (controller == 100) {
        		control_events_100++;
        	} else if (controller != 64 && controller != 65 && controller != 120
        			&& controller != 121 && controller != 123) {
        		control_events_other++;
        	} else {
        		// Controllers 64, 65, 120, 121 and 123 share one value block.
        		control_events_n++;
        	}
        }
        
        // status bytes start at the beginning of the data
        int status_offset = 0;
        
        // locate each value block
        int control_offset_n = packet.position;
        packet.position += control_events_n;
        
        int key_pressure_offset = packet.position;
        packet.position += key_pressure_events;
        
        int channel_pressure_offset = packet.position;
        packet.position += channel_pressure_events;
        
        int pitch_bend_coarse_offset = packet.position;
        packet.position += pitch_bend_events;
        
        int control_offset_1 = packet.position;
        packet.position += control_events_1;
        
        int control_offset_7 = packet.position;
        packet.position += control_events_7;
        
        int control_offset_10 = packet.position;
        packet.position += control_events_10;
        
        int note_number_offset = packet.position;
        // Note on, note off and key pressure share one block and one running note number.
        packet.position += note_on_events + note_off_events + key_pressure_events;
        
        int note_on_velocity_offset = packet.position;
        packet.position += note_on_events;
        
        int control_offset_other = packet.position;
        packet.position += control_events_other;
        
        int note_off_velocity_offset = packet.position;
        packet.position += note_off_events;
        
        int control_offset_33 = packet.position;
        packet.position += control_events_33;
        
        int control_offset_39 = packet.position;
        packet.position += control_events_39;
        
        int control_offset_42 = packet.position;
        packet.position += control_events_42;
        
        int program_offset = packet.position;
        packet.position += program_events;
        
        // Pitch bend keeps its high seven bits and its low seven bits in two separate blocks.
        int pitch_bend_fine_offset = packet.position;
        packet.position += pitch_bend_events;
        
        int control_offset_99 = packet.position;
        packet.position += control_events_99;
        
        int control_offset_98 = packet.position;
        packet.position += control_events_98;
        
        int control_offset_101 = packet.position;
        packet.position += control_events_101;
        
        int control_offset_100 = packet.position;
        packet.position += control_events_100;
        
        int tempo_offset = packet.position;
        // Tempo values are three raw bytes each, with no differences applied.
        packet.position += tempo_events * 3;
        
        // create output buffer
        encoded = new byte[required_size];
        Packet out = new Packet(encoded);
        
        out.writeInt(0x4d546864); // "MThd" header magic number
        out.writeInt(6);
        // Format 1 for more than one track, format 0 for a single track.
        out.writeShort(num_tracks > 1 ? 1 : 0); // smf type
        out.writeShort(num_tracks);
        out.writeShort(time_division);
        
        // packet.position walks the delta times again while status_offset and the block cursors
        // read everything else.
        packet.position = track_data_pos_bak;
        // These running values carry over from one track to the next; only last_status_byte is
        // reset per track.
        int channel = 0;
        int note_number = 0;
        int note_on_velocity = 0;
        int note_off_velocity = 0;
        int pitch_bend = 0;
        int channel_pressure = 0;
        int key_pressure = 0;
        int[] control_values = new int[128];
        int current_controller = 0;
        
        for (int track = 0; track < num_tracks; track++) {
            // write track chunk
        	out.writeInt(0x4d54726b); // "MTrk" track magic number
        	// Four bytes left for the chunk length, filled in once the track's end is reached.
        	out.position += 4; // chunk length, filled in at the end of the track
        	
        	int track_data_position_bak = out.position;
        	
        	int last_status_byte = -1;
        	for (;;) {
        		// Every event starts with its delta time.
        		out.writeVarInt(packet.readVarInt()); // write tick value
        		int status_byte = packet.data[status_offset++] & 0xff;
        		
        		boolean write_status_byte = status_byte != last_status_byte
        				|| (status_byte & 0xf) == 7;
        		// Only the low nibble is stored, matching the counting pass so that both decide
        		// the same way whether a status byte is written; a meta event (end of track or
        		// tempo) always writes its 0xFF, as running status does not apply to it.
        		last_status_byte = status_byte & 0xf;
        		
        		int event_type = status_byte & 0xf;
        		if (status_byte == 0x7) { // end of track
        			if (write_status_byte) {
        				out.writeByte(0xff);
        			}
        			
        			out.writeByte(0x2f);
        			out.writeByte(0); // length value, always zero
        			
        			// The length counts the bytes after the length field; out.position - length is
        			// the track data start, so the four bytes just before it receive the length,
        			// most significant first.
        			int length = out.position - track_data_position_bak;
        			if (length < 0) {
        				throw new IllegalArgumentException();
        			}
        			out.data[out.position - length - 4] = (byte)(length >> 24);
        			out.data[out.position - length - 3] = (byte)(length >> 16);
        			out.data[out.position - length - 2] = (byte)(length >> 8);
        			out.data[out.position - length - 1] = (byte)length;
        			break;
        		} else if (status_byte == 0x17) { // set tempo
        			if (write_status_byte) {
        				out.writeByte(0xff);
        			}
        			
        			out.writeByte(0x51);
        			out.writeByte(3);
        			
        			// Tempo bytes are copied as they are.
        			out.writeByte(packet.data[tempo_offset++]);
        			out.writeByte(packet.data[tempo_offset++]);
        			out.writeByte(packet.data[tempo_offset++]);
        		} else {
        			// The high nibble toggles channel bits: channel 3 with status 0x52 becomes 3 ^
        			// 5 = 6, and the control change is written as 0xB6.
        			channel ^= status_byte >> 4;
        			
        			if (event_type == 0) { // note on
        				if (write_status_byte) {
        					out.writeByte(0x90 + channel);
        				}
        				
        				// Blocks hold signed bytes, so note 60 and a stored -2 give 58; only the
        				// low seven bits are written.
        				note_number += packet.data[note_number_offset++];
        				note_on_velocity += packet.data[note_on_velocity_offset++];
        				out.writeByte(note_number & 0x7f);
        				out.writeByte(note_on_velocity & 0x7f);
        			} else if (event_type == 1) { // note off
        				if (write_status_byte) {
        					out.writeByte(0x80 + channel);
        				}
        				
        				note_number += packet.data[note_number_offset++];
        				note_off_velocity += packet.data[note_off_velocity_offset++];
        				out.writeByte(note_number & 0x7f);
        				out.writeByte(note_off_velocity & 0x7f);
        			} else if (event_type == 2) { // control change
        				if (write_status_byte) {
        					out.writeByte(0xb0 + channel);
        				}
        				
        				// Same modulo-128 difference as in the counting pass, so both passes pick
        				// the same value block.
        				current_controller = current_controller + packet.data[controller_offset++] & 0x7f;
        				out.writeByte(current_controller);
        				
        				int value;
        				if (current_controller == 0 || current_controller == 32) { // bank select
        					value = packet.data[program_offset++];
        				} else if (current_controller == 1) { // modulation wheel
        					value = packet.data[control_offset_1++];
        				} else if (current_controller == 33) {
        					value = packet.data[control_offset_33++];
        				} else if (current_controller == 7) { // channel volume
        					value = packet.data[control_offset_7++];
        				} else if (current_controller == 39) {
        					value = packet.data[control_offset_39++];
        				} else if (current_controller == 10) { // pan position
        					value = packet.data[control_offset_10++];
        				} else if (current_controller == 42) {
        					value = packet.data[control_offset_42++];
        				} else if (current_controller == 99) { // NRPN MSB
        					value = packet.data[control_offset_99++];
        				} else if (current_controller == 98) {
        					value = packet.data[control_offset_98++];
        				} else if (current_controller == 101) { // RPN MSB
        					value = packet.data[control_offset_101++];
        				} else if (current_controller == 100) {
        					value = packet.data[control_offset_100++];
        				} else if (current_controller != 64 && current_controller != 65 && current_controller != 120
        						&& current_controller != 121 && current_controller != 123) {
        					value = packet.data[control_offset_other++];
        				} else {
        					value = packet.data[control_offset_n++];
        				}
        				
        				// Each of the 128 controllers keeps its own running value, so a stored
        				// byte is a change from that controller's last value.
        				control_values[current_controller] += value;
        				out.writeByte(control_values[current_controller] & 0x7f);
        			} else if (event_type == 3) { // pitch bend
        				if (write_status_byte) {
        					out.writeByte(0xe0 + channel);
        				}
        				
        				// Low and high halves are summed into one running value: low 0 and high 64
        				// from a zero start give 8192, written as 0x00 then 0x40, low half first.
        				pitch_bend = pitch_bend + packet.data[pitch_bend_fine_offset++]
        						+ (packet.data[pitch_bend_coarse_offset++] << 7);
        				out.writeByte(pitch_bend & 0x7f);
        				out.writeByte(pitch_bend >> 7 & 0x7f);
        			} else if (event_type == 4) { // channel pressure
        				if (write_status_byte) {
        					out.writeByte(0xd0 + channel);
        				}
        				
        				channel_pressure += packet.data[channel_pressure_offset++];
        				out.writeByte(channel_pressure & 0x7f);
        			} else if (event_type == 5) { // polyphonic key pressure
        				if (write_status_byte) {
        					out.writeByte(0xa0 + channel);
        				}
        				
        				note_number += packet.data[note_number_offset++];
        				key_pressure += packet.data[key_pressure_offset++];
        				out.writeByte(note_number & 0x7f);
        				out.writeByte(key_pressure & 0x7f);
        			} else {
        				if (event_type != 6) { // program change
        					throw new RuntimeException();
        				}
        				
        				if (write_status_byte) {
        					out.writeByte(0xc0 + channel);
        				}

        				// Program numbers are written raw, not as differences, from the block
        				// shared with bank select values.
        				out.writeByte(packet.data[program_offset++]);
        			}
        		}
        	}
        }
	}
	
	public static SequenceEncoder load(CacheArchive archive, int group, int file) {
		byte[] raw = archive.getFile(group, file);
		if (raw == null) {
			return null;
		} else {
			return new SequenceEncoder(new Packet(raw));
		}
	}
}
