/*
 * Stand-in for the ADA Framework (Mob&Me, com.mobandme.ada), which no registry serves: a small
 * working replacement on android.database.sqlite with only the members the app calls.
 */
package com.mobandme.ada;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mobandme.ada.annotations.SDatabinding;
import com.mobandme.ada.annotations.SMinLengthValidation;
import com.mobandme.ada.annotations.SRequiredFieldValidation;
import com.mobandme.ada.exceptions.AdaFrameworkException;
import com.mobandme.ada.validators.ValidationResult;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the stored, bound and validated objects. Status: 0 = unchanged, 1 = new, 2 = updated,
 * 3 = deleted; ObjectSet.save() writes each element by its status. Binding direction: 1 = entity to
 * views, 2 = views to entity.
 */
public abstract class Entity {

	private Long id;
	private int status = 1;
	private List<ValidationResult> validationResult;

	public void setStatus(Integer status) {
		this.status = status;
	}

	int status() {
		return status;
	}

	public Long getID() {
		return id;
	}

	void setID(Long id) {
		this.id = id;
	}

	public void bind(Activity activity) throws AdaFrameworkException {
		bind(activity, 1);
	}

	public void bind(Activity activity, int direction) throws AdaFrameworkException {
		bind(activity, activity.getWindow().getDecorView(), direction);
	}

	public void bind(View view) throws AdaFrameworkException {
		bind(view.getContext(), view, 1);
	}

	private void bind(Context context, View root, int direction) throws AdaFrameworkException {
		try {
			for (Field field : getClass().getFields()) {
				SDatabinding binding = field.getAnnotation(SDatabinding.class);
				if (binding == null) {
					continue;
				}
				int viewId = context.getResources().getIdentifier(binding.ViewIdString(), "id", context.getPackageName());
				View view = viewId != 0 ? root.findViewById(viewId) : null;
				if (!(view instanceof TextView)) {
					continue;
				}
				if (direction == 2) {
					field.set(this, ((TextView) view).getText().toString());
				} else {
					Object value = readValue(field);
					((TextView) view).setText(value != null ? value.toString() : "");
				}
			}
		} catch (Exception e) {
			throw new AdaFrameworkException(e);
		}
	}

	// the getter getXxx() when the class has one, else the field
	private Object readValue(Field field) throws Exception {
		String name = field.getName();
		try {
			Method getter = getClass().getMethod("get" + Character.toUpperCase(name.charAt(0)) + name.substring(1));
			return getter.invoke(this);
		} catch (NoSuchMethodException e) {
			return field.get(this);
		}
	}

	public Boolean validate(Context context) throws AdaFrameworkException {
		validationResult = new ArrayList<ValidationResult>();
		try {
			for (Field field : getClass().getFields()) {
				Object value = field.get(this);
				String text = value != null ? value.toString() : null;
				SRequiredFieldValidation required = field.getAnnotation(SRequiredFieldValidation.class);
				SMinLengthValidation minLength = field.getAnnotation(SMinLengthValidation.class);
				if (required != null && (text == null || text.trim().length() == 0)) {
					validationResult.add(new ValidationResult(message(context, required.messageResourceIdString())));
				} else if (minLength != null && text != null && text.length() < minLength.minLength()) {
					validationResult.add(new ValidationResult(message(context, minLength.messageResourceIdString())));
				}
			}
		} catch (IllegalAccessException e) {
			throw new AdaFrameworkException(e);
		}
		return validationResult.isEmpty();
	}

	private static String message(Context context, String name) {
		return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
	}

	public List<ValidationResult> getValidationResult() {
		return validationResult;
	}
}
