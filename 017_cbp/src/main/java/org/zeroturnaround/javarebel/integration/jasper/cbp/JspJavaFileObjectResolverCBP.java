/*
 * Rewrites a loaded class's bytecode with Javassist so that, inside its getJavaFileObject method,
 * each call to a method named getProtocol that returns "file" yields "bundle" instead, while other
 * results pass through unchanged.
 */
package org.zeroturnaround.javarebel.integration.jasper.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class JspJavaFileObjectResolverCBP extends JavassistClassBytecodeProcessor {
	
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Javassist throws NotFoundException if the class declares no such method, so processing
		// stops here.
		CtMethod method = ctClass.getDeclaredMethod("getJavaFileObject");
		method.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Matching uses only the method name, so a getProtocol call on any receiver type
				// is rewritten.
				if ("getProtocol".equals(m.getMethodName())){
					// Report "file" URLs as "bundle" ones
					m.replace( "{" +
							  "  $_ = $proceed($$);" +
							  "  if(\"file\".equals($_))" +
							  "    $_ = \"bundle\";" +
							  "}" );
				}
			}
		});
	}

}
