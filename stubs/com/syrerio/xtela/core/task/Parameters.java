// Stand-in for the task framework's Parameters type, which can't be had.
package com.syrerio.xtela.core.task;

public interface Parameters {
}
