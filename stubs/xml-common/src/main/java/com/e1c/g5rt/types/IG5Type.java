// Stand-in for the runtime's type descriptor: a type that the runtime shows to its scripts.
package com.e1c.g5rt.types;

public interface IG5Type {
}
