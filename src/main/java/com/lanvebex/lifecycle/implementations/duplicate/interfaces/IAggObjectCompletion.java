package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.services.IObjectCompletion;

/**
 * Marker interface that extends IObjectCompletion and adds no members.
 */
public interface IAggObjectCompletion extends IObjectCompletion{
}
