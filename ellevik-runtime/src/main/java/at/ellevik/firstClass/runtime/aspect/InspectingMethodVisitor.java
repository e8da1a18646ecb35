/*
 * Forwards all visitor events to its delegate, and _visitFieldInsn sends a field instruction
 * straight to MethodVisitor's implementation, bypassing any override of visitFieldInsn in
 * subclasses.
 */
package at.ellevik.firstClass.runtime.aspect;

import net.bytebuddy.jar.asm.MethodVisitor;

class InspectingMethodVisitor extends MethodVisitor {
    InspectingMethodVisitor(final int api, final MethodVisitor methodVisitor) {
        super(api, methodVisitor);
    }

    public void _visitFieldInsn(int opcode, String owner, String name, String descriptor) {
        super.visitFieldInsn(opcode, owner, name, descriptor);
    }

}
